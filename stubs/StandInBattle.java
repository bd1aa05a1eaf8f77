/*
 * StandInBattle: the part of the stand-in game server (see StandInServer) for battle: the fight the client plays.
 *
 * "kill" (the client's random encounter) starts a fight: <r>combat <hero>, then the units (<r>person: the hero with
 * the player's map id, a pet, a wolf and a bat), <r>ownpet, the <r>skill / <r>item / <r>pets / <r>peti menus and
 * <r>fight. The menus' entries name a targeting mode (CAN s<M>), so the client answers with <r>select<M> locally.
 * Each round it takes the hero's command (attack <id>, skill <n> [id], item <n> [id], escape) and, while the pet
 * stands, the pet's (peta <id>, pets <n> <id>, peti <n> <id>, pete), applies each to the unit it names, lets the
 * living monsters strike the hero, and sends the <r>act batch (moves, hits with the new HP, log lines, fallen units
 * hidden) ending in op 9; then it waits for "eft k1,k2,": the script keys listed there are sent bare next time.
 * A side with no HP left (or an escape) ends the fight: <r>endfight, the last batch; after its eft, <r>walk and the
 * map again. A turn left without a command for 30 s is played for an idle player (the hero waits).
 * "f9" toggles auto battle (<r>auto 1/0, in a fight or not; the stand-in then plays the rounds itself), "cache f<n>" fills
 * the quick slots 1, 3, 7, 0 (<cache>f<n>:<r>select<M> <cmd>, <cache>f<n>, <r>cnt).
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class StandInBattle {
    static final char NAK = '\u0015', CAN = '\u0018';
    static final int PET = 102, WOLF = 3001, BAT = 3002;
    /** A turn's time on the stand-in: the client's 25-second countdown and a little more. */
    static final long TURN_MS = 30000;
    static final String[] SLOTS = {"1", "<r>select1 skill 1", "3", "<r>select0 item 7", "7", "<r>select2 skill 3",
            "0", "<r>select1 attack"};
    /** Frame scripts (protocol.md 10.4): key NAK script, sent bare once the client lists the key in its eft. */
    static final String FIRE = "fire" + NAK + "$60_00AA|$60_02AA|$60_04AA|", GLOW = "glow" + NAK + "$60_00AA|$60_01AA|";

    static class Unit {
        int id, side, hp, mp, gx, gy; String name;
        Unit(int id, int side, String name, int hp, int mp, int gx, int gy) {
            this.id = id; this.side = side; this.name = name; this.hp = hp; this.mp = mp; this.gx = gx; this.gy = gy;
        }
    }

    static class Fight {
        List<Unit> units = new ArrayList<Unit>();
        String hero, pet;                 // this round's commands
        boolean playing, over;            // playing: a batch is out, its eft not yet back
        List<String> batch = new ArrayList<String>();
        int t;                            // start delay of the next event in the batch
        int turn;                         // rounds played (the turn timer's mark)

        Unit unit(String id) { for (Unit u : units) if (("" + u.id).equals(id.trim())) return u; return null; }
        Unit first(int side) { for (Unit u : units) if (u.side == side && u.hp > 0) return u; return null; }
        boolean alive(int id) { Unit u = unit("" + id); return u != null && u.hp > 0; }
    }

    static final Map<StandInServer.Session, Fight> fights = new ConcurrentHashMap<StandInServer.Session, Fight>();
    /** Script keys the client listed in its eft (its cache outlives a fight). */
    static final Map<StandInServer.Session, Set<String>> scripts = new ConcurrentHashMap<StandInServer.Session, Set<String>>();

    /** Sessions in auto battle (the client's flag outlives a fight too). */
    static final Set<StandInServer.Session> auto =
            Collections.newSetFromMap(new ConcurrentHashMap<StandInServer.Session, Boolean>());

    static Set<String> cached(StandInServer.Session s) {
        if (!scripts.containsKey(s)) scripts.put(s, new HashSet<String>());
        return scripts.get(s);
    }

    interface Turn { void take(StandInServer.Session s, Fight f, String a); }

    static void on(String prefix, final Turn turn) {
        StandInServer.on(prefix, new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            Fight f = fights.get(s);
            if (f == null || f.over) { s.line("<cnt>"); return; }
            turn.take(s, f, a);
        } });
    }

    static void register() {
        StandInServer.on("kill", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            if (s.ch != null && !fights.containsKey(s)) start(s);
        } });
        on("attack ", new Turn() { public void take(StandInServer.Session s, Fight f, String a) { hero(s, f, "attack " + a); } });
        on("skill ", new Turn() { public void take(StandInServer.Session s, Fight f, String a) { hero(s, f, "skill " + a); } });
        on("item ", new Turn() { public void take(StandInServer.Session s, Fight f, String a) { hero(s, f, "item " + a); } });
        on("escape", new Turn() { public void take(StandInServer.Session s, Fight f, String a) { hero(s, f, "escape"); } });
        on("pet", new Turn() { public void take(StandInServer.Session s, Fight f, String a) {   // peta, pets, peti, pete
            f.pet = "pet" + a;
            if (f.hero != null && !f.playing) round(s, f);
        } });
        StandInServer.on("f9", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            if (!auto.remove(s)) auto.add(s);
            s.line("<r>auto " + (auto.contains(s) ? 1 : 0));     // also after a fight: the map screen takes it
            Fight f = fights.get(s);
            if (f == null || f.over || f.playing) return;
            if (auto.contains(s)) round(s, f);
            else { s.line("<r>fmenu"); timeTurn(s, f); }
        } });
        StandInServer.on("eft", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            for (String k : a.split(",")) if (k.trim().length() > 0) cached(s).add(k.trim());
            Fight f = fights.get(s);
            if (f == null) return;
            f.playing = false;
            if (f.over) { fights.remove(s); StandInServer.scene(s); }   // the last eft: back to the map
            else if (auto.contains(s)) round(s, f);
            else timeTurn(s, f);
        } });
        StandInServer.on("cache f", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            for (int i = 0; i < SLOTS.length; i += 2)
                if (SLOTS[i].equals(a)) {
                    s.line("<cache>f" + a + ":" + SLOTS[i + 1]);
                    s.line("<cache>f" + a);
                    s.line("<r>cnt");                                     // ends the client's wait for the miss
                    return;
                }
            StandInServer.shortcut(s, "f" + a);
        } });
    }

    static void start(StandInServer.Session s) {
        Fight f = new Fight();
        fights.put(s, f);
        f.units.add(new Unit(StandInServer.PLAYER_ID, 0, s.ch.name, 100, 100, 5, 10));
        f.units.add(new Unit(PET, 0, "Pup", 100, 50, 5, 16));
        f.units.add(new Unit(WOLF, 1, "Wolf", 100, 0, 16, 10));
        f.units.add(new Unit(BAT, 1, "Bat", 20, 0, 16, 16));
        s.line("<r>combat " + StandInServer.PLAYER_ID);
        for (Unit u : f.units)   // side at char 10, facing at 12, ':' at 14; SPR 600 = sheet 60
            s.line("<r>person " + u.side + "," + (1 - u.side) + ",:" + u.name + ",600," + u.id + "," + u.hp + "," + u.mp
                    + ",0," + u.gx + "," + u.gy);
        s.line("<r>ownpet" + PET);
        s.line("<r>skill <menu(x:skill )>Skills|[1]Fire " + CAN + "s1|[2]Heal " + CAN + "s5|[3]Roar " + CAN
                + "s2|[4]Revive " + CAN + "s6");
        s.line("<r>item <menu(x:item )>Items|[7]Potion " + CAN + "s0|[8]Bomb " + CAN + "s3|[9]Tonic " + CAN + "s7");
        s.line("<r>pets<menu(x:pets )>Pet skills|[1]Bite " + CAN + "s1");
        s.line("<r>peti<menu(x:peti )>Pet items|[7]Salve " + CAN + "s5");
        s.line("<r>fight");
        if (auto.contains(s)) round(s, f);
        else timeTurn(s, f);
    }

    static final Timer clock = new Timer(true);

    /** The turn's time: the client counts 25 s down and then leaves the round to the server, which plays it
     *  for an idle player (the hero waits, the pet does nothing) unless a command came in time. */
    static void timeTurn(final StandInServer.Session s, final Fight f) {
        final int turn = f.turn;
        clock.schedule(new TimerTask() { public void run() {
            synchronized (s) {
                if (fights.get(s) != f || f.over || f.playing || f.turn != turn || auto.contains(s)) return;
                round(s, f);
                s.flush();
            }
        } }, TURN_MS);
    }

    /** The hero's command: the round is played once the pet (if it stands) has its command too. */
    static void hero(StandInServer.Session s, Fight f, String cmd) {
        if (f.playing) { s.line("<cnt>"); return; }
        f.hero = cmd;
        if (cmd.equals("escape") || f.pet != null || !f.alive(PET)) round(s, f);
    }

    static void round(StandInServer.Session s, Fight f) {
        f.turn++;
        f.t = 0;
        f.batch.clear();
        boolean on = auto.contains(s);
        String hero = f.hero == null && on ? "attack " + f.first(1).id : f.hero;   // auto fills what is not chosen
        String pet = f.pet == null && on ? "peta " + f.first(1).id : f.pet;
        f.hero = null;
        f.pet = null;
        Unit me = f.unit("" + StandInServer.PLAYER_ID);
        if ("escape".equals(hero)) {
            f.over = true;
            f.batch.add("<r>act7 0," + me.name + " runs away,10");
            f.t = 10;
        } else {
            if (hero == null) log(f, me.name + " waits.");   // idle: the turn's time ran out
            else act(s, f, me, hero);
            if (f.alive(PET) && f.first(1) != null) act(s, f, f.unit("" + PET), pet == null ? "pete" : pet);
            for (Unit m : f.units)
                if (m.side == 1 && m.hp > 0 && me.hp > 0) hit(s, f, m, me, m.id == WOLF ? 10 : 5, false);
            if (f.first(1) == null || me.hp == 0) {
                f.over = true;
                f.batch.add("<r>act7 " + f.t + "," + (me.hp > 0 ? "Victory" : me.name + " falls") + ",10");
                f.t += 10;
            }
        }
        if (f.over) s.line("<r>endfight");
        for (String l : f.batch) s.line(l);
        s.line("<r>act9 " + (f.t + 2));
        f.playing = true;
    }

    /** One unit's command, applied to the unit it names. */
    static void act(StandInServer.Session s, Fight f, Unit a, String cmd) {
        String[] w = cmd.split(" ");
        Unit d = w.length > 1 ? f.unit(w[w.length - 1]) : null;
        String verb = w[0] + (w.length > 2 || (w.length == 2 && (w[0].equals("skill") || w[0].equals("item"))) ? " " + w[1] : "");
        if (verb.equals("attack") || verb.equals("peta")) {
            if (enemyOf(a, d)) hit(s, f, a, d, a.id == PET ? 20 : 60, false);
            else log(f, a.name + " finds no target " + cmd);
        } else if (verb.equals("skill 1") || verb.equals("pets 1")) {        // Fire / Bite, mode 1
            if (enemyOf(a, d)) hit(s, f, a, d, 100, true);
            else log(f, a.name + " finds no target " + cmd);
        } else if (verb.equals("skill 2") || verb.equals("item 7") || verb.equals("peti 7") || verb.equals("item 9")) {
            if (d != null && d.side == a.side && d.hp > 0) heal(s, f, d, verb.equals("item 9") ? 20 : 30, verb.equals("skill 2") ? "Heal" : "");
            else log(f, a.name + " cannot help " + cmd);
        } else if (verb.equals("skill 3") || verb.equals("item 8")) {        // Roar / Bomb: every living enemy
            for (Unit m : f.units) if (m.side != a.side && m.hp > 0) hit(s, f, a, m, verb.equals("item 8") ? 30 : 20, false);
        } else if (verb.equals("skill 4")) {                                  // Revive, mode 6: a fallen ally
            if (d != null && d.side == a.side && d.hp == 0) {
                f.batch.add("<r>act5 " + f.t + "," + d.id);
                heal(s, f, d, 50, "Revive");
            } else log(f, a.name + " cannot revive " + cmd);
        } else if (!verb.equals("pete")) log(f, a.name + " does not know '" + cmd + "'");
    }

    static boolean enemyOf(Unit a, Unit d) { return d != null && d.side != a.side && d.hp > 0; }

    static void log(Fight f, String text) { f.batch.add("<r>act8 " + f.t + ",<msg>" + text); f.t += 2; }

    /** a moves to d, d takes the hit (with a frame script for skills); a fallen unit is hidden. */
    static void hit(StandInServer.Session s, Fight f, Unit a, Unit d, int dmg, boolean skill) {
        d.hp = Math.max(0, d.hp - dmg);
        f.batch.add("<r>act1 " + f.t + "," + a.id + "," + d.id);
        if (skill) f.batch.add("<r>act2 " + (f.t + 4) + "," + d.id + "," + script(s, FIRE) + ",-" + dmg + ",,Fire," + d.hp);
        else f.batch.add("<r>act0 " + (f.t + 4) + "," + d.id + ",-" + dmg + ",,,," + d.hp);
        f.batch.add("<r>act8 " + (f.t + 6) + ",<msg>" + a.name + " hits " + d.name + " for " + dmg + ".");
        if (d.hp == 0) f.batch.add("<r>act4 " + (f.t + 7) + "," + d.id);
        f.t += skill ? 10 : 8;
    }

    static void heal(StandInServer.Session s, Fight f, Unit d, int n, String label) {
        d.hp = Math.min(100, d.hp + n);
        f.batch.add("<r>act2 " + f.t + "," + d.id + "," + script(s, GLOW) + ",+" + n + ",," + label + "," + d.hp);
        f.batch.add("<r>act8 " + (f.t + 2) + ",<msg>" + d.name + " recovers " + n + ".");
        f.t += 5;
    }

    static String script(StandInServer.Session s, String keyed) {
        String key = keyed.substring(0, keyed.indexOf(NAK));
        return cached(s).contains(key) ? key : keyed;
    }
}

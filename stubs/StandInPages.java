/*
 * StandInPages: the part of the stand-in game server (see StandInServer) for server pages: menus, dialogs, text pages, forms, tables, points, selling, lucky roll, notices, missions.
 *
 * Shortcut key 7 (the client sends "cache 7") offers a menu of the pages; "pg <name>" opens one.
 * Each page's reply is answered with a notice (<smg>) computed from what the client sent.
 * Tags are protocol.md section 7 as the client code spells them.
 */
class StandInPages {
    static final char GS = '\u001d', RS = '\u001e', SUB = '\u001a', CAN = '\u0018';

    static void on(String prefix, final String answer) {     // reply -> "<smg>answer <what followed the prefix>"
        StandInServer.on(prefix, new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            s.line("<smg>" + answer + (a.length() > 0 ? " " + a.replace(GS, '/').replace(RS, '/') : "")); } });
    }

    static void register() {
        StandInServer.on("cache 7", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            s.line("<cache>7:<menu(u)(x:pg )>Pages|[menu]Menu|[pmg]Dialog|[qmsg]Long text|[input]Input|[page]Form"
                    + "|[table]Table|[addp]Points|[sell]Sell|[lucky]Lucky roll|[notice]Notices|[mission]Missions");
            s.line("<cache>7"); } });
        StandInServer.on("pg ", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) { open(s, a); } });
        StandInServer.on("pm ?", StandInServer.SILENT);        // back from the menu
        StandInServer.on("pt ?", StandInServer.SILENT);        // back from the table
        on("pm ", "Menu:");
        on("pd ", "Dialog:");
        on("pq ", "Long text:");
        on("pi ", "Input:");
        on("pf", "Form:");
        on("pt ", "Table:");
        StandInServer.on("pa ", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            String[] n = a.split(","), names = {"STR", "DEX", "INT"};
            StringBuilder b = new StringBuilder("<smg>Points:");
            for (int i = 0; i < n.length && i < names.length; i++) if (!n[i].equals("0")) b.append(' ').append(names[i]).append('+').append(n[i]);
            s.line(b.toString()); } });
        on("cl", "Points: nothing spent");
        StandInServer.on("sell", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            if (a.length() == 0) { s.line("<smg>Nothing sold."); return; }
            StringBuilder b = new StringBuilder("<smg>Sold:");
            for (String p : a.split(";")) {
                String[] ic = p.split(",");
                b.append(' ').append(ic[0]).append(" x").append(ic.length > 1 && !ic[1].equals("-1") ? ic[1] : "all");
            }
            s.line(b.toString()); } });
        on("lucky over", "The roll is over.");
    }

    /** Sends the page named n. */
    static void open(StandInServer.Session s, String n) {
        if (n.equals("menu"))
            s.line("<menu(g:b)(x:pm )(c:[u]Use|[d]Drop)>Bag" + GS + "Pick one|[1]Apple|[2]Pear|[3]Sword" + CAN + "z");
        else if (n.equals("pmg")) s.line("<pmg(c:[y]Yes|[n]No)(x:pd )>Question" + GS + "Do you agree?");
        else if (n.equals("qmsg")) {
            StringBuilder b = new StringBuilder("<qmsg(clr)(x:pq )(c:[1]Again|[0]Close)>");
            for (int i = 1; i <= 20; i++) b.append("Line ").append(i).append(" of a long text.").append(SUB);
            s.line(b.toString());
        } else if (n.equals("input")) s.line("<input2(x:pi )(t:Who are you)(@)>Name" + GS + "Hero" + RS + "Motto");
        else if (n.equals("page")) s.line("<page(x:pf)(c:[]OK|[]Cancel)>Name: [(n:8)Hero] Age: [(t:n)(n:3)20]");
        else if (n.equals("table"))
            s.line("<table(cells:3*2)(x:pt )(c:[]OK|[]Back)>Prices|[a]Apple|[a]5/|[b]Pear|[b]7/|[c]Sword|[c]90");
        else if (n.equals("addp")) s.line("<addp(x:pa)(p:5)(b:Free)>Spend your points" + GS + "|[10]STR|[8]DEX|[6]INT");
        else if (n.equals("sell")) s.line("<sell(x:sell )>Bag|[1203]Herb|[1207]Stone|[1301]Rope");
        else if (n.equals("lucky")) s.line("<lucky(tou:5)>Lucky roll" + GS + "Coin|Herb|Stone|Rope|Sword|Shield|Helmet|Ring|Gem");
        else if (n.equals("notice")) {
            s.line("<title>Pages|#ffcc00");
            s.line("<countdown>30");
            s.line("<note>Tip: press 7 for the pages|Tip: press 0 in the mission list");
            s.line("<dp>20");
            s.line("<smg>Notices shown.");
        } else if (n.equals("mission"))
            s.line("<mission(t:0)(name:Elder)>Open|Find the lost ring." + SUB + "Bring 3 herbs." + GS + "Done|Talk to the elder.");
        else s.line("<cnt>");
    }
}

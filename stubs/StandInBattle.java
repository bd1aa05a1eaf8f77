/*
 * StandInBattle: the part of the stand-in game server (see StandInServer) for battle: the fight the client plays.
 */
class StandInBattle {
    static void register() {
    }
}

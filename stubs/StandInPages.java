/*
 * StandInPages: the part of the stand-in game server (see StandInServer) for server pages: menus, dialogs, text pages, forms, tables, points, selling, lucky roll, notices, missions.
 */
class StandInPages {
    static void register() {
    }
}

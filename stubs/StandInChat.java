/*
 * StandInChat: the part of the stand-in game server (see StandInServer) for chat: public channels and private messages.
 */
class StandInChat {
    static void register() {
    }
}

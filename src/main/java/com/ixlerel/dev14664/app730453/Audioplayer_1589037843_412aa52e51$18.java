package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589037843_412aa52e51$18 implements Runnable
{
    final Audioplayer_1589037843_412aa52e51 owner;
    final AudioItem item;

    Audioplayer_1589037843_412aa52e51$18(Audioplayer_1589037843_412aa52e51 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.refreshControls();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}

package com.ixlerel.dev14664.app730453;

final class Audioplayer_1589037843_412aa52e51$17 implements DetailsCallback
{
    final Audioplayer_1589037843_412aa52e51 owner;
    final AudioItem item;

    Audioplayer_1589037843_412aa52e51$17(Audioplayer_1589037843_412aa52e51 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onDetails(DetailsResult detailsresult)
    {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.trackTitle = item.title;
        if (detailsresult != null)
        {
            owner.trackArtist = detailsresult.artist;
            owner.trackAlbum = detailsresult.album;
            owner.trackYear = detailsresult.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        // Set before refreshControls, so the refreshed controls see the loaded info.
        owner.trackInfoLoaded = true;
        owner.refreshControls();
        owner.showDialog(2);
    }
}

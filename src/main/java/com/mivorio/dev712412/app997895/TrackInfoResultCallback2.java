/*
 * Passes a stream info result for its item to the owner's showTrackInfo. On error, only codes -3
 * and -1 do anything, storing the returned html in the owner's lastBadHtml; all other codes are
 * ignored and no dialog is shown here.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoResultCallback2 implements StreamInfoTask.ResultListener
{
    final Audio555035           owner;
    final AudioItem             item;

    TrackInfoResultCallback2(final Audio555035 owner, final AudioItem item)
    {
        super();

        this.owner     = owner;
        this.item      = item;
    }


    @Override
    public final void onResult(final StreamMetadata info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = html;
                break;
            }
        }
    }
}

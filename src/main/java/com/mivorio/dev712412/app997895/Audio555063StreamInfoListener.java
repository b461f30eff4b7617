/*
 * Routes a stream info lookup for one item back to Audio555010: a result goes to showTrackInfo,
 * and an error may store its text in lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

    final class Audio555063StreamInfoListener implements StreamInfoTask.ResultListener {

        final AudioItem item;

        Audio555063StreamInfoListener(Audio555010 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String error, int errorCode) {
            // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped
            // silently.
            switch (errorCode) {
                // Codes -4, -2 and 1 are listed but fall into the same return as default, so they
                // behave like any other unlisted code.
                case -4: 
                case -2: 
                case 1:
                default:
                    return;

                case -3: 
                case -1: 
                    owner.lastBadHtml = error;
                    break;
            }
        }

        @Override
        public final void onResult(StreamMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        final Audio555010 owner;
    }

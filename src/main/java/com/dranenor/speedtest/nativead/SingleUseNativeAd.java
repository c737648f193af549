package com.dranenor.speedtest.nativead;

/**
 * Native ad whose renderer can be created only once; the first attachment is
 * reported as viewed.
 */
public class SingleUseNativeAd
        extends BaseNativeAd  {

    private boolean created = false;
    private boolean viewed = false;

    public SingleUseNativeAd(NativeAdListener listener) {
        super(listener);
    }

    @Override
    public NativeAdRenderer createHolder() {
        // A second call throws, so each ad has at most one renderer.
        if (created) {
            throw new IllegalStateException("Already created");
        }
        created = true;
        return new DefaultNativeAdRenderer();
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // The viewed event is sent on the first attach only.
        if (!viewed) {
            viewed = true;
            notifyViewed();
        }
    }
}

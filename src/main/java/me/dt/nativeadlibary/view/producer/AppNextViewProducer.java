/*
 * Builds a plain vertical stack of TextViews for one ad: a label string from resources, then the
 * ad's title, content and callToAction. Any of these that is null or empty is skipped. viewType
 * does not change the layout; it is only stored as the root's tag.
 */
package me.dt.nativeadlibary.view.producer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.dt.nativeadlibary.ad.data.BaseNativeAdData;

/**
 * AppNext native ad view: an "Ad" label, the title, the description and the call to action.
 * Images are not loaded.
 */
public class AppNextViewProducer extends BaseViewProducer {

    /**
     * Public no-argument constructor, needed because AdCenterManager creates producers by
     * reflection.
     */
    public AppNextViewProducer() {
    }

    @Override
    public View produce(Context context, BaseNativeAdData adData, int viewType) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The tag is viewType boxed as an Integer and can be read back with getTag().
        root.setTag(viewType);
        addText(root, context.getString(net.veldedor.videodownloaderapp.R.string.lib_ad_native_ad_label));
        addText(root, adData.title);
        addText(root, adData.content);
        addText(root, adData.callToAction);
        return root;
    }

    private static void addText(LinearLayout root, String text) {
        // TextUtils.isEmpty treats null and "" alike, so a missing field leaves no empty row.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Uses the root's context, which is the one passed to produce.
        TextView view = new TextView(root.getContext());
        view.setText(text);
        root.addView(view);
    }
}

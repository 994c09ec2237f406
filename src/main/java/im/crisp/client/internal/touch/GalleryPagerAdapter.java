/*
 * Builds one ImageView page for each FileMessage, loads its address with Glide, and attaches a
 * GalleryPresenter that turns pinches into zoom and reports to the shared listener. The page view
 * itself is the key object the ViewPager tracks, so adding and removing a page just attaches it to
 * and detaches it from the container.
 */
package im.crisp.client.internal.touch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import im.crisp.client.internal.content.FileMessage;

import java.util.List;

/**
 * One page per image of the conversation, each showing the whole image and zoomed with a pinch
 * (GalleryPresenter).
 */
public final class GalleryPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<FileMessage> files;
    private final GalleryPresenter.Listener listener;

    public GalleryPagerAdapter(Context context, List<FileMessage> files, GalleryPresenter.Listener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide.with(image) ties the load to the view; getUrl must be non-null here or toString
        // throws.
        Glide.with(image).load(files.get(position).getUrl().toString()).into(image);
        // The presenter is not stored; its constructor registers it on the image through a touch
        // listener.
        new GalleryPresenter(image, listener);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Shows the page at that position again, such as after the window insets changed.
     */
    public void refreshPage(ViewPager pager, int position) {
        notifyDataSetChanged();
    }
}

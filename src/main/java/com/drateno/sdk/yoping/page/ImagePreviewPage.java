/*
 * Displays an image full screen from one of three sources chosen at construction: raw bytes with
 * an optional URL, or a local file path. init must call findViews first, because bindTapToClose
 * and showImage both use the imageView it sets. releaseViews clears every source and the view
 * reference.
 */
package com.drateno.sdk.yoping.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.share.android.res.ResourceIds;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.yoping.community2.BitmapCacheManager;
import com.drateno.sdk.yoping.tools.IconsLoader;
import com.drateno.sdk.yoping.tools.ImageViewLoadItem;
import com.drateno.util.Logger;
import com.drateno.widget.YoMoveImage;

public class ImagePreviewPage  extends FadePage
{
  private String imageUrl;

  private String imagePath;

  private byte[] imageData;

  private YoMoveImage imageView;

  /**
   * Bytes win over url in showImage, so url is only used when bitmapData is null.
   */
  public ImagePreviewPage(boolean isSubPage, byte[] bitmapData, String url)
  {
    super(isSubPage);
    this.imageData = bitmapData;
    this.imageUrl = url;
    // Alpha 245 of 255 gives a nearly opaque black backdrop behind the image.
    getPageView().setBackgroundColor(Color.argb(245, 0, 0, 0));
  }

  /**
   * imageData and imageUrl stay null here, so showImage takes the file path branch.
   */
  public ImagePreviewPage(boolean isSubPage, String path)
  {
    super(isSubPage);
    this.imagePath = path;
    getPageView().setBackgroundColor(Color.argb(245, 0, 0, 0));
  }

  @Override
  protected View createView(ViewGroup parent)
  {
    return inflateLayoutByName("drateno_community_imagepreview_layout", parent);
  }

  @Override
  protected void init()
  {
    findViews();
    bindTapToClose();
    showImage();
  }

  @Override
  protected void releaseViews()
  {
    // With all three sources null, a later showImage call matches no branch and does nothing.
    this.imageData = null;
    this.imagePath = null;
    this.imageView = null;
    this.imageUrl = null;
  }

  @Override
  public void onDisplayChanged(boolean isDisplay)
  {
  }

  // Shows the image from raw data, a local file or a remote URL, in that order of preference.
  private void showImage()
  {
    if (this.imageData != null) {
      Bitmap decodedBitmap = BitmapFactory.decodeByteArray(this.imageData, 0, this.imageData.length);
      this.imageView.setImageBitmap(decodedBitmap);
    } else if (this.imagePath != null) {
      // The file is loaded through loadScaled with 1024 by 1024 rather than decoded at full size,
      // and the logged size shows the result.
      Bitmap scaledBitmap = BitmapUtils.loadScaled(this.imagePath, 1024, 1024);
      Logger.debug("KryptaniumScreenshot", "Preview screenshot,size=" + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
      this.imageView.setImageBitmap(scaledBitmap);
    } else if ((this.imageUrl != null) && (this.imageUrl.length() > 0)) {
    	YoMoveImage targetView = this.imageView;
    	BitmapCacheManager.getInstance();
    	IconsLoader iconsLoader = BitmapCacheManager.getLargeCache();
    	ImageViewLoadItem imageLoadItem = new ImageViewLoadItem(targetView, iconsLoader);
    	String url = ImageViewLoadItem.toUrl1024x768(this.imageUrl);
    	imageLoadItem.load(url, this.imageView);
    }
  }

  private void findViews()
  {
    this.imageView = ((YoMoveImage)getPageView().findViewById(ResourceIds.getIdId(CommunityPage.getActivity(), "drateno_community_fullscreen_image")));
  }

  private void bindTapToClose()
  {
    // Scale changes are ignored, and only a single tap acts, closing the page.
    this.imageView.setListener(new YoMoveImage.ZoomListener()
    {
      @Override
      public void onScale(float scale)
      {
      }

      @Override
      public void onSingleTap()
      {
        ImagePreviewPage.this.close();
      }
    });
  }
}

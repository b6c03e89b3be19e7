/*
 * Shows a full-screen, swipeable gallery of images taken from a host page's list adapter, with a
 * detail panel under it for whichever image is selected. One of three constructors fixes the host
 * kind (hot, screenshot list or user list), and that choice decides whether more pages are
 * fetched, which API is called, and which host method is refreshed on close. init wires the views
 * and fills the gallery from the host adapter. Later pages arrive through loadData and are
 * appended to both the gallery and the host. Removal events from TopicNotifier drop images from
 * both adapters and move the detail panel to a neighbour.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.drateno.community.adapter.SelectImageAdapter;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.ErrorCodeMap;
import com.drateno.sdk.yoping.listener.ReloadListener;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.TopicNotifier;
import com.drateno.sdk.yoping.data.struct.ImageModel;
import com.drateno.sdk.yoping.listener2.CompleteListener;
import com.drateno.sdk.yoping.responseparse.ImagePagination;
import com.drateno.sdk.yoping.ui.ErrorPrompter;
import com.drateno.sdk.yoping.ui.PaginationHelper;
import com.drateno.util.Logger;
import com.drateno.util.list.ListItem;
import com.drateno.util.list.ListItemAdapter;
import com.drateno.widget.YoGallery4Full;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ImagePage extends PaginatedListPage implements TopicNotifier.TopicListener {

    /**
     * Holds the detail panel for the selected image; showModel empties it and refills it each
     * time.
     */
    private LinearLayout imageContainer;
    private YoGallery4Full galleryView;
    private ImageView closeButton;
    private ImageView saveButton;

    /**
     * Built lazily by the first setGalleryItems call and reused afterwards so later pages are
     * appended to it, not swapped in.
     */
    private ListItemAdapter galleryAdapter;
    /**
     * Starts false, so the first tap on the gallery makes the panel and both buttons visible.
     */
    private boolean controlsVisible;

    /**
     * Gallery index selected when the first page is shown, given by the host so the view opens on
     * the tapped image.
     */
    private int startPosition;

    /**
     * Cast back to HotPage, ScreenshotPage or UserImageListPage according to the mode flags.
     */
    private CommunityPage pageHost;
    /**
     * Exactly one of these three flags is true, set by the constructor that was used.
     */
    private boolean isHotMode;
    private boolean isListMode;
    private boolean isUserMode;
    /**
     * The host's own list adapter, not a copy; removeTopic deletes items through it, so the host
     * list shrinks too.
     */
    private ListItemAdapter dataAdapter;
    private ReloadListener callback;
    private CompleteListener closeListener;

    /**
     * Paging state shared with the host; it is null in hot mode, which is why refreshContent skips
     * setPageInfo then.
     */
    private PaginationHelper.PageInfo pageModel;

    private String userId;

    private ScreenshotReplyPage detailView;

    @Override
    protected void releaseViews() {
        // The detail page is released before its reference is dropped, so its own resources are
        // freed as well as this page's.
        super.releaseViews();
        dataAdapter = null;
        callback = null;
        closeButton = null;
        if (detailView != null) {
            detailView.release();
            detailView = null;
        }
        galleryView = null;
        closeListener = null;
        pageController = null;
        pageHost = null;
        saveButton = null;
        imageContainer = null;
        userId = null;
        loadingHelper = null;
        galleryAdapter = null;
    }

    /**
     * Hot mode passes no page info and no reload callback, so loadData fetches nothing and the
     * gallery holds only what the host adapter already has.
     */
    public ImagePage(HotPage yPage, boolean isSubPage, int position, ListItemAdapter dataAdapter) {
        super(isSubPage);
        this.startPosition = position;
        this.pageHost = yPage;
        this.dataAdapter = dataAdapter;
        this.isHotMode = true;
        this.isListMode = false;
        this.isUserMode = false;
        // Each constructor registers with the shared notifier, so removal events also reach this
        // page while it is hidden, via consumeChanges.
        TopicNotifier.getInstance().registerObserver(this);
    }

    /**
     * User mode keeps the user id for later getUserPictures requests.
     */
    public ImagePage(UserImageListPage yPage, boolean isSubPage, int position, ListItemAdapter dataAdapter, PaginationHelper.PageInfo pageModel, String userId) {
        super(isSubPage);
        this.userId = userId;
        this.startPosition = position;
        this.pageHost = yPage;
        this.isHotMode = false;
        this.isListMode = false;
        this.isUserMode = true;
        this.dataAdapter = dataAdapter;
        this.pageModel = pageModel;
        TopicNotifier.getInstance().registerObserver(this);
    }

    /**
     * List mode also keeps the reload callback and hands it to every ScreenshotReplyPage it
     * creates.
     */
    public ImagePage(ScreenshotPage yPage, boolean isSubPage, int position, ListItemAdapter dataAdapter, PaginationHelper.PageInfo pageModel, ReloadListener callback) {
        super(isSubPage);
        this.startPosition = position;
        this.pageHost = yPage;
        this.isHotMode = false;
        this.isListMode = true;
        this.isUserMode = false;
        this.dataAdapter = dataAdapter;
        this.pageModel = pageModel;
        this.callback = callback;
        TopicNotifier.getInstance().registerObserver(this);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View v = inflateLayoutByName("drateno_community_fullscreen_layout", parent);
        // The listener returns true for every key, so no key event reaches other handlers while
        // this view has focus.
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key code 4 is the back key. Only its up event closes, so a press fires once.
                if (event.getKeyCode() == 4 && event.getAction() == KeyEvent.ACTION_UP) {
                    close();
                    // The close callback fires about one second after close and is null-checked
                    // because releaseViews clears it.
                    YoSDKManage.getInstance().runOnMainThread(1000L, new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            if (closeListener != null) {
                                closeListener.onComplete();
                            }
                        }
                    });
                }
                return true;
            }

        });
        return v;
    }

    @Override
    public void init() {
        // Order matters: listeners need the views found first, and refreshContent needs
        // galleryView before binding it.
        findViews();
        bindListeners();
        refreshContent();
    }

    @Override
    public void onDisplayed() {
        // Replays any change queued while the page was hidden, so images deleted elsewhere
        // disappear on return.
        super.onDisplayed();
        ChangeEvent changeEvent = TopicNotifier.getInstance().consumeChanges(this);
        if(null != changeEvent) {
            onTopicChanged(changeEvent.changeType, changeEvent.payload);
        }
    }


    @Override
    public void onDisplayChanged(boolean isDisplay) {
    }

    private void refreshContent() {
        // Registers the gallery as the paginated view, so further pages are requested through
        // loadData.
        bindAdapterView(galleryView);
        // Fills the gallery synchronously from the host adapter before any network page arrives.
        loadModelsFromAdapter();
        if (!isHotMode) {
            setPageInfo(pageModel);
        }
    }

    private void showModel(ImageModel imageModel) {
        // Only one detail page lives at a time; the old one is released before its replacement is
        // built.
        if (null != detailView) {
            detailView.release();
            detailView = null;
        }
        detailView = new ScreenshotReplyPage(CommunityPage.getActivity(), imageModel, pageHost, this, callback);
        imageContainer.removeAllViews();
        // Only the new page's header view is shown in the container.
        imageContainer.addView(detailView.getHeaderView());
    }

    private void loadModelsFromAdapter() {
        // Each host item's key is expected to be an ImageModel; the cast throws if the host
        // adapter holds anything else.
        ArrayList<ImageModel> imageModels = new ArrayList<ImageModel>();
        for(int i = 0; i < dataAdapter.getCount(); ++i) {
            ListItem item = (ListItem) dataAdapter.getItem(i);
            ImageModel iModel = (ImageModel)item.getItemKey();
            imageModels.add(iModel);
        }
        // Page 0 is passed so isFirstPage decides whether the gallery jumps to startPosition or
        // just refreshes.
        setGalleryItems(imageModels, 0);
    }

    private void findViews() {
        Activity mActivity = CommunityPage.getActivity();
        // Ids are looked up by resource name at run time, so a layout missing one of these names
        // yields a null view here.
        this.imageContainer = (LinearLayout) this.getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_include_show_rl"));
        this.galleryView = (YoGallery4Full)this.getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_fullscreen_image"));
        this.closeButton = (ImageView)this.getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_image_fullscreen_close_button"));
        this.saveButton = (ImageView)this.getPageView().findViewById(ResourceIds.getIdId(mActivity, "drateno_community_image_save_button"));
    }

    private void bindListeners() {
        final Activity mActivity = CommunityPage.getActivity();
        this.galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping any image toggles the panel and both buttons together, using
                // controlsVisible to decide the direction.
                if (ImagePage.this.controlsVisible) {
                    ImagePage.this.imageContainer.setVisibility(View.GONE);
                    ImagePage.this.saveButton.setVisibility(View.GONE);
                    ImagePage.this.closeButton.setVisibility(View.GONE);
                } else {
                    ImagePage.this.imageContainer.setVisibility(View.VISIBLE);
                    ImagePage.this.saveButton.setVisibility(View.VISIBLE);
                    ImagePage.this.closeButton.setVisibility(View.VISIBLE);
                }
                ImagePage.this.controlsVisible = !controlsVisible;
            }
        });

        // Each selection change, including the one from setSelection, rebuilds the detail panel
        // for the newly selected image.
        this.galleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ListItem listItem = (ListItem)ImagePage.this.galleryView.getAdapter().getItem(position);
                ImageModel iModel = (ImageModel) listItem.getItemKey();
                showModel(iModel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The spinner shows first and the save work is posted as a separate main-thread
                // message, so the spinner can draw before the PNG is written.
                ImagePage.this.showLoading();
                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                    public void onMessage(Message msg) {

                        // The item at the selected position is cast to SelectImageAdapter, which
                        // is what setGalleryItems creates for every item.
                        SelectImageAdapter adapter = (SelectImageAdapter) ImagePage.this.galleryView.getAdapter().getItem(ImagePage.this.galleryView.getSelectedItemPosition());
                        ImageView imgView = adapter.findSelectImageView();
                        // The image is read back from what the view displays, so it is saved as
                        // currently decoded, not fetched again.
                        Bitmap userphoto = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
                        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
                        // The name is the current time to the second as fourteen digits; the file
                        // becomes that name plus ".png" in the fixed directory.
                        String fileName = sf.format(System.currentTimeMillis());
                        String path = "/sdcard/ktimage/";
                        // With external storage not in the mounted state, nothing is written and
                        // the error toast is shown.
                        if (!Environment.getExternalStorageState().equals("mounted")) {
                            ImagePage.this.hideLoading();
                            Toast.makeText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_save_image_error")), Toast.LENGTH_SHORT).show();
                        } else {
                            File file = new File(path);
                            try {
                                if (!file.exists()) {
                                    // Creates the directory and any missing parents on the first
                                    // save.
                                    file.mkdirs();
                                }
                                FileOutputStream fo = new FileOutputStream(path + fileName + ".png");
                                // Quality 100 is passed, which PNG ignores because it is lossless.
                                userphoto.compress(Bitmap.CompressFormat.PNG, 100, fo);
                                fo.flush();
                                fo.close();
                                // let the media scanner pick up the saved image
                                MediaScannerConnection.scanFile(mActivity,
                                        new String[] { path + fileName + ".png" }, null, null);
                                // Every branch hides the spinner before its toast, so it never
                                // stays up after a save attempt.
                                ImagePage.this.hideLoading();
                                Toast.makeText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_save_image_success")), Toast.LENGTH_SHORT).show();
                            } catch (FileNotFoundException e) {
                                Logger.error("YpScreenshotGalleryPage", "setEvent failed", e);
                                ImagePage.this.hideLoading();
                                Toast.makeText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_save_image_error")), Toast.LENGTH_SHORT).show();
                            } catch (IOException e2) {
                                Logger.error("YpScreenshotGalleryPage", "setEvent failed", e2);
                                ImagePage.this.hideLoading();
                                Toast.makeText(mActivity, mActivity.getString(ResourceIds.getStringId(mActivity, "drateno_community_save_image_error")), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

    }

    private void setGalleryItems(ArrayList<ImageModel> data, int page) {
        Activity mActivity = CommunityPage.getActivity();
        // A null list counts as empty; then items stays null and nothing is wrapped.
        int dataSize = data == null ? 0 : data.size();
        ArrayList<ListItem> items = null;
        if (dataSize > 0) {
            items = new ArrayList<ListItem>();
            for (int i = 0; i < dataSize; i++) {
                ImageModel model = data.get(i);
                // Each model is wrapped in a SelectImageAdapter, which the save handler later
                // casts back.
                SelectImageAdapter item = new SelectImageAdapter(model);
                items.add(item);
            }
        }

        if (galleryAdapter == null) {
            galleryAdapter = new ListItemAdapter(mActivity, galleryView, items);
            // The first batch creates the adapter; every later batch is appended by addItems.
            galleryView.setAdapter(galleryAdapter);
        } else {
            galleryAdapter.addItems(items);
        }


        if (!isFirstPage(page)) {
            // Later pages only refresh, keeping the current selection; the first page jumps to
            // startPosition.
            galleryAdapter.refresh();
        } else {
            this.galleryView.setSelection(this.startPosition);
        }
    }

    @Override
    protected void loadData() {
        final Activity mActivity = CommunityPage.getActivity();
        // Hot mode has no branch here, so paging is a no-op for it.
        if (!isHotMode) {
            if (isListMode) {
                final int curPage = getCurrentPage();
                // Requests pages of 10, the same size passed to onDataLoaded so paging can tell
                // when the last page came back.
                CommunityApi.getInstance().getGamePictures(AppInfo.getInstance().getAppId(), "800,800", curPage, 10, 0, 0, getPreRequestTime(), new Yodo1RequestListener() {
                    @Override
                    public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                        // Checked on the network callback thread to skip posting at all, then
                        // again on the UI thread in case the page closed in between.
                        if (isClosed()) {
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (isClosed()) {
                                    return;
                                }
                                ImagePage.this.hideLoading();
                                ImagePagination imagePagination = null;
                                if (responseObject.isSuccess()) {
                                    imagePagination = (ImagePagination) responseObject.getParseObj();
                                    if (imagePagination != null) {
                                        // New images go both into this gallery and into the host
                                        // list, keeping the two in step page by page.
                                        setGalleryItems(imagePagination.getImages(), curPage);
                                        ((ScreenshotPage) pageHost).showImages(imagePagination.getImages(), curPage);
                                    }
                                } else {
                                    Logger.error("YpScreenshotGalleryPage", "getListData.netGetImageList failed, errorCode = " + responseObject.getErrorCode());
                                    // When ErrorPrompter does not handle the code, a generic toast
                                    // is shown.
                                    if (!ErrorPrompter.handleError(mActivity, responseObject.getErrorCode())) {
                                        Toast.makeText(mActivity, "get image failed", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Called on success and failure alike; on failure imagePagination
                                // is still null and the error flag is true.
                                onDataLoaded(imagePagination, !responseObject.isSuccess(), 10);
                            }
                        });
                    }
                });
            } else {
            final int curPage = getCurrentPage();
            // User mode pages through one user's pictures, with the same page size of 10.
            CommunityApi.getInstance().getUserPictures(AppInfo.getInstance().getAppId(), this.userId, curPage, 10, 0, 0, getPreRequestTime(), new Yodo1RequestListener() {
                @Override
                public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject) {
                    if (isClosed()) {
                        return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isClosed()) {
                                return;
                            }
                            ImagePage.this.hideLoading();
                            ImagePagination imagePagination = null;
                            if (responseObject.isSuccess()) {
                                imagePagination = (ImagePagination)responseObject.getParseObj();
                                if (imagePagination != null) {
                                    setGalleryItems(imagePagination.getImages(), curPage);
                                    ((UserImageListPage) pageHost).showUserList(imagePagination.getImages(), curPage, imagePagination.getTotal());
                                }
                            } else {
                                Logger.error("YpScreenshotGalleryPage", "getListData.netGetUserImageList failed, errorCode = " + responseObject.getErrorCode());
                                // The code is turned into a string key; when the map has no entry
                                // for it, no message is shown.
                                HashMap<String, String> errorMap = ErrorCodeMap.getMessages();
                                String errorCode = "" + responseObject.getErrorCode();
                                if (errorMap.containsKey(errorCode)) {
                                    String errorMessage = errorMap.get(errorCode);
                                    Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }

                            // As in list mode, paging state is updated whether the request
                            // succeeded or not.
                            onDataLoaded(imagePagination, !responseObject.isSuccess(), 10);
                        }
                    });
                }
            });
            }
        }
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        // The host is refreshed so removals made here through dataAdapter show up in its own list.
        if (isHotMode) {
            HotPage yPage = (HotPage) pageHost;
            yPage.refreshImageAdapter();
        } else if (isListMode) {
            ScreenshotPage yPage = (ScreenshotPage) pageHost;
            yPage.refreshImageAdapter();
        } else if (isUserMode) {
            UserImageListPage yPage = (UserImageListPage) pageHost;
            yPage.refreshAdapter();
        }
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected boolean shouldHideFooter() {
        return false;
    }

    @Override
    public boolean onTopicChanged(int changeType, Object payload) {
        // change type 8 carries the id of a topic to drop from the gallery
        if (changeType == 8) {
            String imageId = (String) payload;
            removeTopic(imageId);
        }
        // False is returned for every change type, including the one handled.
        return false;
    }

    private void removeTopic(String imageId) {
        ListItemAdapter galleryAdapter = (ListItemAdapter) this.galleryView.getAdapter();
        // The host adapter is pruned first, even when the gallery lacks the id and the method
        // returns early.
        this.dataAdapter.removeItemById(imageId);

        // First and last are read before removal, since removal changes which items hold those
        // ends.
        boolean isFirst = galleryAdapter.isFirstItem(imageId);
        boolean isLast = galleryAdapter.isLastItem(imageId);
        int i = galleryAdapter.indexOfItem(imageId);
        // An id absent from the gallery leaves it untouched.
        if (i < 0) {
            return;
        }

        galleryAdapter.removeItemById(imageId);
        if (galleryAdapter.getCount() == 0) {
            // Deleting the only image closes the viewer.
            close();
        } else if (isFirst) {
            // Removing the first item shifts the next one into index i, which is 0, so that image
            // is shown.
            galleryAdapter.refresh();
            ListItem lItem = (ListItem)galleryAdapter.getItem(i);
            ImageModel iModel = (ImageModel)lItem.getItemKey();
            showModel(iModel);
        } else if (isLast) {
            galleryAdapter.refresh();
            // After removing the last item the new last one is at i - 1. With 4 items and i = 3,
            // index 2 is shown; with i = 1 the guard gives 0, the same index.
            ListItem lItem = (ListItem)galleryAdapter.getItem((i - 1 > 0) ? (i - 1) : 0);
            ImageModel iModel = (ImageModel)lItem.getItemKey();
            showModel(iModel);
        } else {
            galleryAdapter.refresh();
            // In the middle case the former next item slides into index i and becomes the one
            // shown.
            ListItem lItem = (ListItem)galleryAdapter.getItem(i);
            ImageModel iModel = (ImageModel)lItem.getItemKey();
            showModel(iModel);
        }
    }
}

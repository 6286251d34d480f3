/*
 * Hosts the main screen's bottom navigation, bound to the activity's NavController, with a main
 * action button and a photo button whose behaviour follows the current destination. The activity
 * it attaches to must implement MainInterface, ILock and OnGetFragmentsInNavigation. The last of
 * these hands back the chat, recent-calls and contacts list fragments, which the refresh, sync and
 * badge methods act on. The photo path runs permission request 200, then camera request 111
 * writing to capturedPhotoUri, then a square crop into the cache folder.
 */
package com.obtenex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.obtenex.call.recent.RecentCallsList;
import com.obtenex.chat.ChatListFragment;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.ContactsListFragment;
import com.obtenex.contacts.browser.CallBrowserActivity;
import com.obtenex.media.croplib.Crop;
import com.obtenex.settings.security.ILock;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;

import java.io.File;

public class TabsFragment extends Fragment {

    private static final String TAG = "TabsFragment";

    /**
     * Indexes understood only by getTabFragment; they pick which OnGetFragmentsInNavigation getter
     * to call and are not positions in the bottom navigation view.
     */
    private static final int CHAT_TAB            = 0;
    private static final int RECENT_CALLS_TAB    = 1;
    private static final int CONTACTS_TAB        = 2;

    /**
     * The container passed to onCreateView, used only as the parent when inflating badge layouts
     * so their layout params resolve; inflation never attaches them to it.
     */
    private ViewGroup viewGroup;

    private MainInterface iMain;
    private ILock iLock;
    private BottomNavigationView navView;
    private NavController navController;
    private NavDestination destination;
    private OnGetFragmentsInNavigation onGetFragmentsInNavigation;

    private FloatingActionButton fab;
    private FloatingActionButton fabPhoto;

    /**
     * Set by openCameraDialog and kept in the saved state. onActivityResult uses it as the image
     * source when the result carries no data Uri, because the camera writes to the EXTRA_OUTPUT
     * location instead.
     */
    private Uri capturedPhotoUri;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {

        UILog.i(TAG, "onCreateView()");

        viewGroup = container;

        View view = inflater.inflate(R.layout.tabs_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState ) {

        navView = view.findViewById(R.id.bottom_nav_view);
        if (savedInstanceState != null)
            capturedPhotoUri = savedInstanceState.getParcelable("captured_photo_uri");
        // The controller is looked up on the activity's nav host, so the bottom navigation drives
        // the activity-level graph rather than one inside this fragment.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        NavigationUI.setupWithNavController(navView, navController);

        fab = view.findViewById(R.id.tab_fab);

        // the fab action depends on the currently selected tab
        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {

                        // The destination is read at click time, so the action matches whatever
                        // tab is showing now; a destination without a case, such as the menu, does
                        // nothing.
                        switch (navController.getCurrentDestination().getId()) {
                            case R.id.navigation_calls:

                                // A new call cannot be started while one is running; the user gets
                                // a short warning instead.
                                if (!iMain.isCallRunning()) {
                                    Intent intent = new Intent(getActivity(), CallBrowserActivity.class);
                                    // Both activities launched from this button go through
                                    // iLock.setSkipPin, and the intent it returns is the one
                                    // started.
                                    Intent pinSkipIntent = iLock.setSkipPin(intent);
                                    startActivity(pinSkipIntent);
                                } else {
                                    Toast.makeText(
                                            getActivity(),
                                            R.string.warning_active_call,
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                                break;

                            case R.id.navigation_chats:
                                iMain.openChatBrowser();
                                break;

                            case R.id.navigation_contacts:
                                Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                                Intent pinSkipIntent = iLock.setSkipPin(intent);
                                getActivity().startActivity(pinSkipIntent);
                                break;

                            default:
                                break;
                        }
                    }
                }
        );

        fabPhoto = view.findViewById(R.id.tab_fab_photo);
        fabPhoto.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {

                        // Without CAMERA permission the request is made with code 200, and
                        // onRequestPermissionsResult opens the camera once it is granted; with the
                        // permission, the camera opens straight away.
                        if (!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.CAMERA)) {
                            PermissionUtils.requestPermissions(
                                    TabsFragment.this,
                                    getActivity(),
                                    getView(),
                                    getString(R.string.rp_camera),
                                    200,
                                    Manifest.permission.CAMERA
                            );
                        } else {
                            openCameraDialog();
                        }
                    }
                }
        );

        // Starts hidden. The destination listener below shows it on the chats tab and hides it on
        // every other tab.
        fabPhoto.hide();

        // NavController calls a newly added listener at once if a destination is already current,
        // so the buttons match the starting tab as well as later switches. On chats, calls and
        // contacts the main button is hidden, given that tab's icon and shown again; only chats
        // shows the photo button, the menu hides both, and any other destination leaves them as
        // they are.
        navController.addOnDestinationChangedListener(
                new NavController.OnDestinationChangedListener() {
                    @Override
                    public void onDestinationChanged( @NonNull NavController controller,
                                                      @NonNull NavDestination destination,
                                                      @Nullable Bundle arguments ) {

                        TabsFragment.this.destination = destination;

                        switch (destination.getId()) {
                            case R.id.navigation_chats:
                                fab.hide();
                                fab.setImageResource(R.drawable.ic_fluent_comment_add_24_filled);
                                fab.show();
                                fabPhoto.show();
                                break;

                            case R.id.navigation_calls:
                                fab.hide();
                                fab.setImageResource(R.drawable.ic_fluent_call_add_24_filled);
                                fab.show();
                                fabPhoto.hide();
                                break;

                            case R.id.navigation_contacts:
                                fab.hide();
                                fab.setImageResource(R.drawable.ic_fluent_person_add_24_filled);
                                fab.show();
                                fabPhoto.hide();
                                break;

                            case R.id.navigation_menu:
                                fab.hide();
                                fabPhoto.hide();
                                break;

                            default:
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void onResume() {

        UILog.i(TAG, "onResume()");

        super.onResume();
        // Runs on every resume, after super, so the activity's status is refreshed each time this
        // screen returns to the front.
        iMain.refreshStatus();
    }

    @Override
    public void onSaveInstanceState( @NonNull Bundle outState ) {

        super.onSaveInstanceState(outState);
        // The fragment can be rebuilt while the camera app is in front, and the result then needs
        // this Uri to find the photo.
        outState.putParcelable("captured_photo_uri", capturedPhotoUri);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
                                            int[] grantResults ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted, so nothing opens. Only the first
        // entry is checked because request 200 asks for CAMERA alone.
        if (grantResults.length == 0)
            return;

        if (grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case 200:
                    openCameraDialog();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed camera run returns here without cropping.
        if (resultCode != Activity.RESULT_OK) {
            UILog.i(TAG, "onActivityResult(), resultCode not OK");
            return;
        }

        switch (requestCode) {
            case 111:
                Uri originalUri;

                if (data != null && data.getData() != null)
                    originalUri = data.getData();
                else
                    originalUri = capturedPhotoUri;

                UILog.i(TAG, "onActivityResult(), image uri: " + originalUri);

                // ask the user to crop image and pass "is send photo" as identity parameter
                Uri croppedUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
                // The crop always writes to the same file named cropped in the cache folder, so
                // each run overwrites the previous output; asSquare fixes the aspect ratio at 1:1.
                new Crop(originalUri).output(croppedUri).asSquare().start(getActivity(), "is_send_camere_photo");

                break;

            default:
                break;
        }
    }

    /**
     * Refreshes the lists in chat, recent calls, contacts order; each step only logs if its
     * fragment is not available.
     */
    public void refreshAllTabs() {

        UILog.i(TAG, "refreshAllTabs()");

        refreshChatList();
        refreshRecentCallsList();
        refreshContactList();
    }

    public void refreshChatList() {

        ChatListFragment chatListFragment = (ChatListFragment)getTabFragment(CHAT_TAB);

        if (chatListFragment != null)
            chatListFragment.refreshList();
        else
            UILog.i(TAG, "refreshList(), chat list isn't created");
    }

    public void refreshRecentCallsList() {

        RecentCallsList recentListFragment = (RecentCallsList)getTabFragment(RECENT_CALLS_TAB);

        if (recentListFragment != null)
            recentListFragment.refreshList();
        else
            UILog.i(TAG, "refreshRecentCallsList(), recent calls list doesn't exist");
    }

    public void refreshContactList() {

        ContactsListFragment listFragment = (ContactsListFragment)getTabFragment(CONTACTS_TAB);

        if (listFragment != null)
            listFragment.refreshList();
        else
            UILog.i(TAG, "refreshList(), contacts list isn't created");
    }

    /**
     * Forwards to the contacts list fragment if it exists; otherwise the call is dropped without
     * logging, unlike the refresh methods.
     */
    public void synchronizeContacts() {

        ContactsListFragment contactsFragment = (ContactsListFragment)getTabFragment(CONTACTS_TAB);

        if (contactsFragment != null)
            contactsFragment.synchronizeContacts();
    }

    public void onContactsSyncDone( int result ) {

        // The sync result code is passed through unchanged.
        ContactsListFragment contactsFragment = (ContactsListFragment)getTabFragment(CONTACTS_TAB);

        if (contactsFragment != null)
            contactsFragment.onContactsSyncDone( result );
    }

    /**
     * Index 1 maps to the recent-calls getter, 2 to the contacts getter, and 0 or any other value
     * to the chat getter. The result may be null, and callers check for that before using it.
     */
    private Fragment getTabFragment( int index ) {

        Fragment fragment;

        switch (index) {
            case RECENT_CALLS_TAB:
                fragment = onGetFragmentsInNavigation.getRecentCallsList();
                break;

            case CONTACTS_TAB:
                fragment = onGetFragmentsInNavigation.getContactsListFragment();
                break;

            default:
                fragment = onGetFragmentsInNavigation.getChatListFragment();
                break;
        }

        return fragment;
    }

    public void changeChatTabIcon( int unreadCount ) {

        changeIcon(unreadCount, R.id.navigation_chats);
    }

    public void changeRecentTabIcon( int unreadCount ) {

        changeIcon(unreadCount, R.id.navigation_calls);
    }

    /**
     * A badge is a tab_custom_icon FrameLayout added as a child of the item view and tagged with
     * the item id. Any earlier badge with that tag is removed first, so an item holds at most one,
     * and a count of 0 only removes it. Example: 3 shows a badge reading 3, a later 7 replaces it
     * with one reading 7, and 0 clears it.
     */
    public void changeIcon( int unreadCount, int tabItemId ) {

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frameLayout = (FrameLayout)inflater.inflate(R.layout.tab_custom_icon, viewGroup, false);

        // the badge view is tagged with the tab item id so it can be replaced later
        if (((BottomNavigationItemView)navView.findViewById(tabItemId)).findViewWithTag(tabItemId) != null)
            ((BottomNavigationItemView)navView.findViewById(tabItemId)).removeView(
                ((BottomNavigationItemView)navView.findViewById(tabItemId)).findViewWithTag(tabItemId)
            );

        if (unreadCount != 0) {
            TextView tv = frameLayout.findViewById(R.id.cart_badge);

            tv.setText(String.valueOf(unreadCount));
            frameLayout.setTag(tabItemId);

            ((BottomNavigationItemView)navView.findViewById(tabItemId)).addView(frameLayout);
        }
    }

    /**
     * For a TabLayout tab, a non-zero count is drawn into a bitmap that becomes the tab icon, and
     * 0 restores the plain icon resource; a null tab is ignored.
     */
    public void changeIcon(int itemsCount, @Nullable TabLayout.Tab tab, int layoutId, int icon) {

        if (tab == null) {
            return;
        }

        if (itemsCount != 0) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout)inflater.inflate(layoutId,  viewGroup, false);

            TextView tv = layout.findViewById( R.id.tab_unread_counter);
            tv.setText(String.valueOf(itemsCount));

            layout.setDrawingCacheEnabled(true);
            // The layout is never attached to a window, so it is measured with UNSPECIFIED specs
            // to take its natural size and laid out at that size before its drawing cache is
            // built.
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
            layout.buildDrawingCache(true);

            // The bitmap is taken from the cache before caching is turned off again.
            Bitmap b = Bitmap.createBitmap(layout.getDrawingCache());
            layout.setDrawingCacheEnabled(false);

            tab.setIcon(new BitmapDrawable(getResources(), b));
        } else {
            tab.setIcon(icon);
        }
    }

    private void openCameraDialog() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags let the camera app read and write the content Uri given in EXTRA_OUTPUT.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Asks for the front lens through an extra; camera apps that do not read this key ignore
        // it.
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", CameraCharacteristics.LENS_FACING_FRONT);

        File file = new File(AppFolders.getInstance().TMP_FOLDER, "camera.jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            capturedPhotoUri = FileProvider.getUriForFile(getActivity(), App.getInstance().getPackageName() + ".provider", file);
        else
            capturedPhotoUri = Uri.fromFile(file);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
        // capturedPhotoUri is already set here, but the camera starts only if some activity
        // handles the intent; otherwise the tap does nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 111);
        }
    }

    /**
     * Runs before the view callbacks, so the three activity references are set before any click,
     * refresh or resume uses them. All three casts sit in one try, so an activity lacking any of
     * the interfaces fails attachment with a ClassCastException.
     */
    @Override
    public void onAttach( Activity activity ) {

        super.onAttach(activity);

        try {
            iMain = (MainInterface)activity;
            iLock = (ILock)activity;
            onGetFragmentsInNavigation = (OnGetFragmentsInNavigation)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    /**
     * Implemented by the host activity; a getter may return null when that list fragment does not
     * exist, and callers then skip the work.
     */
    public interface OnGetFragmentsInNavigation {
        Fragment getChatListFragment();
        Fragment getRecentCallsList();
        Fragment getContactsListFragment();
    }
}

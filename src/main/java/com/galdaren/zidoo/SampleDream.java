/*
 * Runs a full-screen, non-interactive screensaver that shows images from one of three sources, in
 * this order of preference: paths returned by an image content provider, files already in the
 * screensaver folder on flash storage, or a zip bundled in the app's assets that is copied out and
 * unpacked into that folder. All setup happens in show(), which first applies one-time cleanups
 * keyed by SharedPreferences flags and then picks a source. When the folder is used, a background
 * thread fetches a JSON list from a web service, downloads newer images into the folder and posts
 * a UI refresh to the main thread. The "push" preferences file holds the last push number, the
 * downloaded names and the cleanup flags.
 */
package com.galdaren.zidoo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.util.Log;

import com.galdaren.util.AppLog;
import com.galdaren.util.HttpConnectionUtil;
import com.galdaren.util.ZipTool;
import com.zidoo.custom.bitmap.ZidooBitmapSynchronize;
import com.zidoo.custom.file.ZidooFileTool;
import com.zidoo.custom.net.ZidooNetStatusTool;
import com.zidoo.daydream.R;
import com.zidoo.permissions.ZidooBoxPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SampleDream extends DreamService {

    /**
     * Default folder only; show() replaces it with the path from getFlashPath. Because the field
     * is static, every instance and every background thread reads whichever value was set last.
     */
    private static String SCREEN_SAVER_ROOT_DIR = "/mnt/sdcard/zddaydream/" ;
    private static String SCREEN_SAVER_ZIP_NAME = "zddaydream.zip";
    private static String SCREEN_SAVER_ZIP_PATH = SCREEN_SAVER_ROOT_DIR + SCREEN_SAVER_ZIP_NAME;

    private ImagePlayerHandler3 mPlayerView;
    private ZipTool mZipTool;
    private Context mContext;

    private String[] mImageStrings;

    /**
     * Fixed file names that the cleanups in show() delete from the folder. They are also the
     * default for imageNames when no set is stored yet.
     */
    private String[] names = {
            "zd_01.jpg", "zd_02.jpg", "zd_03.jpg", "zd_04.jpg"
    };
    /**
     * Names written by the previous download. startCheckWebImage deletes files in this set that
     * the new push no longer lists.
     */
    private Set<String> imageNames = new HashSet<String>(Arrays.asList(names));
    /**
     * Cleanup version. When the stored "update" value is below this number, show() deletes the
     * fixed names once and stores this value, so each device runs the cleanup once per increase.
     */
    private int mForceUpdate;

    public SampleDream() {
        mForceUpdate = 2;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZidooBoxPermissions zidooBoxPermissions = new ZidooBoxPermissions(this);
        // Runs the library's permission check at creation, before show() reads or writes the
        // folder.
        zidooBoxPermissions.checkPermissionsOnlyPictrue(this, null, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setup waits until this point because setContentView needs the dream's window, which is
        // attached here rather than in onCreate.
        show();
    }

    private void  show(){
        setInteractive(false);
        setFullscreen(true);
        setContentView(R.layout.activity_image_player);
        // Must run before any path below is built. The zip path is recomputed right after so both
        // statics point to flash storage.
        SCREEN_SAVER_ROOT_DIR = ZidooFileTool.getFlashPath("zddaydream") ;
        SCREEN_SAVER_ZIP_PATH = SCREEN_SAVER_ROOT_DIR + SCREEN_SAVER_ZIP_NAME;
        mContext = this.getApplicationContext();

        SharedPreferences spPreferences = getSharedPreferences("push", Context
                .MODE_PRIVATE);
        // On a first run this falls back to the four fixed names, so the first download can still
        // remove them.
        imageNames = spPreferences.getStringSet("imageName", imageNames);


        // On the models matched by isHaidili, the fixed names are deleted once. The flag defaults
        // to 1 and is set to 0 before deleting, so the cleanup never reruns, even when the
        // deletion throws.
        boolean isHaidili = isHaidili();
        if (isHaidili){
            try {
                int haidili_zddaydream_flag = spPreferences.getInt("haidili_zddaydream_flag", 1);
                if (haidili_zddaydream_flag == 1)  {
                    spPreferences.edit().putInt("haidili_zddaydream_flag", 0).commit();
                    File file = new File(SCREEN_SAVER_ROOT_DIR);
                    if (file.exists()){
                        File[] files = file.listFiles();
                        if (files != null){
                            for (File file1 : files) {
                                for (String name : names) {
                                    if (file1.getName().equals(name)) {
                                        file1.delete();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // A missing "update" key reads as 0, which is below mForceUpdate (2), so a fresh install
        // also runs this cleanup.
        int update = spPreferences.getInt("update", 0);
        if (update < mForceUpdate){
            File file = new File(SCREEN_SAVER_ROOT_DIR);
            if (file.exists()){
                File[] files = file.listFiles();
                if (files != null){
                    for (File file1 : files) {
                        for (String name : names) {
                            if (file1.getName().equals(name)) {
                                file1.delete();
                                break;
                            }
                        }
                    }
                }
            }
            spPreferences.edit().putInt("update", mForceUpdate).commit();
        }

        // A copied zip left in a non-empty folder is removed. If the folder holds only the zip, it
        // is deleted here, the folder becomes empty, and the branch below unpacks the bundled zip
        // again.
        if (new File(SCREEN_SAVER_ROOT_DIR).exists() && new File(SCREEN_SAVER_ROOT_DIR).list().length > 0){
            new File(SCREEN_SAVER_ZIP_PATH).delete();
        }

        // Provider paths take priority. When any exist, the folder and the web check are skipped
        // entirely.
        ArrayList<String> pathList = getContentResolverImages();
        if (pathList.size() > 0){
            refreshUIWithPath(pathList);
        }else {
            if (hasImageInPath(SCREEN_SAVER_ROOT_DIR)) {
                refreshUI();
                startCheckWebImage();
            }else{
                // The models matched by isHaidili unpack a different asset, but copy it to the
                // same zip path.
                unPackage(isHaidili ? "haidaydream.zip" : SCREEN_SAVER_ZIP_NAME, SCREEN_SAVER_ZIP_PATH, new OnUnPackageListener() {
                    @Override
                    public void onUnPackageFinish() {
                        refreshUI();
                        startCheckWebImage();
                    }
                });
            }
        }
    }

    private boolean isHaidili() {
        // Exact, case-sensitive match on Build.MODEL.
        return Build.MODEL.equals("BDP-H650 New")
                || Build.MODEL.equals("H30 III")
                || Build.MODEL.equals("MD-2000 new");
    }

    /**
     * Returns only the paths from the provider's "path" column that point to existing files. If
     * the provider is absent, the cursor is null or a call throws, the list is returned with
     * whatever it holds so far, possibly empty, and show() then falls back to the folder.
     */
    private ArrayList<String> getContentResolverImages() {
        ArrayList<String> pathList = new ArrayList<>();
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = Uri.parse("content://com.zidoo.imageplayer.data.provider/");
        try (Cursor cursor = contentResolver.query(uri, new String[]{""}, "", new String[]{""}, null)) {
            while (cursor != null && cursor.moveToNext()){
                String path = cursor.getString(cursor.getColumnIndex("path"));
                if (new File(path).exists()){
                    pathList.add(path);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return pathList;
    }

    /**
     * 开启线程加载屏保数据
     */
    private void startCheckWebImage() {
        // Runs on its own thread because Android forbids network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences spPreferences = getSharedPreferences("push",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = spPreferences.edit();
                    String resultString = HttpConnectionUtil.getHttpContent("http://api.vendor.example/api.php?m=Gallery&a=index" +
                            "&model=" + URLEncoder.encode(Build.MODEL, "utf-8")
                            + "&mac=" + ZidooNetStatusTool.getEthernetMac());
                    JSONObject jObject = new JSONObject(resultString);
                    String push = jObject.getString("push");
                    AppLog.d("loadInBackground  Integer.valueOf(push) " + Integer.valueOf(push));
                    // Stops when the server's push number is not newer than the stored one. The
                    // default of -1 lets any push of 0 or more through on a first run. For
                    // example, stored 5 and server 5 means nothing is downloaded and the UI is not
                    // refreshed.
                    if (Integer.valueOf(push) <= spPreferences.getInt("push", -1)) return;
                    List<WebImage> webImages = new ArrayList<WebImage>();
                    JSONArray result = jObject.getJSONArray("data");
                    int num = result.length();
                    // The folder is created only when there is at least one item to download.
                    if (num > 0 && !new File(SCREEN_SAVER_ROOT_DIR).exists()) {
                        new File(SCREEN_SAVER_ROOT_DIR).mkdirs();
                    }
                    Log.v("lm", "num = " + num);
                    AppLog.d("loadInBackground  num " + num);
                    Set<String> nameSet = new HashSet<>();
                    for (int i = 0; i < num; i++) {
                        JSONObject chObject = result.getJSONObject(i);
                        WebImage j = new WebImage();
                        j.setUrl(chObject.getString("image"));
                        j.setFileName(chObject.getString("filename"));
                        // Skips any filename whose canonical path falls outside the folder, such
                        // as "../x.jpg". Such a file is neither downloaded nor recorded in
                        // nameSet.
                        if (!isInsideDir(SCREEN_SAVER_ROOT_DIR, j.getFileName())) {
                            continue;
                        }
                        Log.v("lm", "down = " + j.getUrl());
                        AppLog.d("loadInBackground  j.getUrl() " + j.getUrl());
                        ZidooBitmapSynchronize.downloadBitmapRecycle(j.getUrl(), SCREEN_SAVER_ROOT_DIR, j.getFileName());
                        webImages.add(j);
                        nameSet.add(j.getFileName());
                    }

                    // The new name set is only staged here. It is written by the commit below,
                    // after the deletions have run.
                    editor.putStringSet("imageName", nameSet);
                    File dir = new File(SCREEN_SAVER_ROOT_DIR);
                    // Files named in the previous push's set, and not in this one, are removed only
                    // when the folder holds more files than this push downloaded.
                    if (dir.exists() && dir.list().length > webImages.size()) {
                        File[] files = dir.listFiles();
                        for (File file : files) {
                            for (String name : imageNames) {
                                if (name.equals(file.getName()) && !nameSet.contains(name)) {
                                    file.delete();
                                    break;
                                }
                            }
                        }
                    }

                    // Storing the push number last means an exception anywhere above keeps the old
                    // number, so the next run retries the whole download.
                    editor.putInt("push", Integer.valueOf(push));
                    editor.commit();
                    // refreshUI touches views, so it is posted to the main looper instead of being
                    // called from this thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            refreshUI();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private void refreshUI() {
        { // 输入路径 mImageStrings
            // This raw listing is overwritten by the filtered array built just below.
            mImageStrings = new File(SCREEN_SAVER_ROOT_DIR).list();
        }

        { // mImageStrings -> assetFileStrings 检查是否是图片
            File[] mImagefiles = new File(SCREEN_SAVER_ROOT_DIR).listFiles();
            ArrayList<String> mImagefileList = new ArrayList<String>();

            // The null check covers a missing folder, which leaves mImageStrings as an empty
            // array.
            for (int i = 0; mImagefiles != null && i < mImagefiles.length; i++) {
                if (isImageFile(mImagefiles[i].getAbsolutePath())) {
                    mImagefileList.add(mImagefiles[i].getAbsolutePath());
                }
            }

            // list->array
            mImageStrings = new String[mImagefileList.size()];
            for (int i = 0; i < mImagefileList.size(); i++) {
                mImageStrings[i] = mImagefileList.get(i);
            }
        }

        // 开始展示
        if (mPlayerView == null) {
            // The player is created once and then reused. Later refreshes pass index 0 and the new
            // array to its show method.
            mPlayerView = new ImagePlayerHandler3(findViewById(R.id.rl_main), this, mImageStrings);
        } else {
            mPlayerView.show(0, mImageStrings);
        }
    }

    private void refreshUIWithPath(ArrayList<String> pathList){
        // Shuffled on every call, so the order differs between runs. Note that this reorders the
        // caller's list in place.
        Collections.shuffle(pathList);
        mImageStrings = new String[pathList.size()];
        for (int i = 0; i < pathList.size(); i++) {
            mImageStrings[i] = pathList.get(i);
        }
        // 开始展示
        if (mPlayerView == null) {
            mPlayerView = new ImagePlayerHandler3(findViewById(R.id.rl_main), this, mImageStrings);
        } else {
            mPlayerView.show(0, mImageStrings);
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed before the
     * comparison. Requiring the separator after the base rejects the base itself and sibling
     * folders that share its prefix; for example, base /a/zd does not contain /a/zd2/x.
     */
    private static boolean isInsideDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * 判断路径下是否有屏保
     */
    private boolean hasImageInPath(String screenSaverPath) {
        // Counts any entry, not just images, so a lone zip or non-image file still counts as
        // content.
        return new File(screenSaverPath).exists() && new File(screenSaverPath).list().length != 0;
    }


    private interface OnUnPackageListener {
        void onUnPackageFinish();
    }

    /**
     * 解压屏保到默认路径
     */
    private void unPackage(String zipPackName, final String zipPath, final OnUnPackageListener listener) {
        AppLog.d("unPackage  " + this);
        // Created lazily with a 2048 buffer argument and kept for later calls.
        if (mZipTool == null) {
            mZipTool = new ZipTool(2048);
        }
        // When the copy fails or the zip is missing, the listener fires synchronously. refreshUI
        // then runs on an empty or partial folder, and the web check still starts.
        if (copyAssetsZipToSdcard(mContext, zipPackName, zipPath)) { // 拷贝内部zip包到SD卡
            if (new File(zipPath).exists()) { // 如果包存在，解压
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Unzipping runs off the main thread. The callback runs before the zip is
                        // deleted, but refreshUI drops the zip because it fails isImageFile.
                        mZipTool.unZip(zipPath, SCREEN_SAVER_ROOT_DIR);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUnPackageFinish();
                                File file = new File(zipPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                listener.onUnPackageFinish();
            }
        } else {
            listener.onUnPackageFinish();
        }
    }

    /**
     * 拷贝Asset文件夹下的zip文件到pathName
     */
    public static boolean copyAssetsZipToSdcard(final Context context, final String filename, final String pathName) {
        boolean bRet = false;
        // Returns true only when the asset was opened and fully copied. Any IOException, including
        // a missing asset, returns false. Both streams are closed by try-with-resources.
        try (InputStream is = context.getAssets().open(filename)) {
            File file = new File(pathName);
            new File(file.getParent()).mkdirs();
            file.createNewFile();
            try (final FileOutputStream fos = new FileOutputStream(file)) {
                final byte[] temp = new byte[4096];
                int i = 0;
                // read returns -1 at end of stream; a 0-byte read also ends the loop.
                while ((i = is.read(temp)) > 0) {
                    fos.write(temp, 0, i);
                }
                fos.flush();
            }
            bRet = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 判断文件是否是图片（只解码尺寸，宽度为-1表示无法解码）
     */
    public static boolean isImageFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header without allocating pixels, so checking a large file stays cheap.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            return false;
        }
        return options.outWidth != -1;
    }

}

/*
 * Loads a page table from an XML file when constructed and uses it to start app activities by page
 * name, by package, or by cycling through ordered lists. getPages fills three structures: a map
 * keyed by page name, plus a source list and a media list whose order comes from each item's isSrc
 * and isMedia positions. The foreground package recorded in mstrTopPackage, set by
 * notifyTopPackage and by switchPage, decides where a source or media cycle resumes. It also
 * decides when navigation-visibility and last-memory messages are pushed to jacSystem.
 * runBootService is static and separately starts the services listed in a second XML file.
 */
package com.eltenix.source;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.util.Xml;

import com.eltenix.EltenixManagerService;
import com.eltenix.audio.AudioInc;
import com.eltenix.common.LogUtils;
import com.eltenix.data.DataStore;
import com.eltenix.state.JacState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * <p/>
 * 1.根据配置的页面,启动对应的源
 * 2.启动上次退出前的音源.
 */
public class SourceMgr {

    private static final String TAG = "SourceManager";
    /**
     * Both paths are relative, so java.io.File resolves them against the process working
     * directory.
     */
    private static final String SOURCE_LIST_FILE = "eltenix/config/source_list.xml";
    private static final String SERVER_LIST_FILE = "eltenix/config/service_list.xml";
    /**
     * Starts empty, so before any notification no page matches it, and switchPage's search wraps
     * back to index 0.
     */
    private String      mstrTopPackage = "";
    /**
     * TreeMap iterates in page-name order, so queryPageName and notifyTopPackage act on the
     * alphabetically first page that matches a package.
     */
    private TreeMap<String, Page> mMapPages;
    private LinkedList<Page>      mListSource = new LinkedList<>();
    private LinkedList<Page> mListMedia  = new LinkedList<>();
    /**
     * Holds the last navigation state pushed; notifyTopPackage pushes only when the computed state
     * differs from it.
     */
    boolean mbGpsVisable = false;
    private Context context = null;
    private EltenixManagerService.JacSystem     jacSystem;


    /**
     * The list fields are initialised at declaration, before this body runs, so getPages can
     * append to them while building the map.
     */
    public SourceMgr(Context context, EltenixManagerService.JacSystem jacSystem) {
        this.context = context;
        this.jacSystem = jacSystem;
        mMapPages = getPages(SOURCE_LIST_FILE);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    /**
     * 运行配置的启动的服务
     * @param context
     */
    public static final void runBootService(Context context) {
        // A missing file logs and returns without starting anything; otherwise each item start
        // tag's package and class attributes become an explicit-component intent for startService.
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(new File(SERVER_LIST_FILE));
        } catch (FileNotFoundException e) {
            LogUtils.LOGE(TAG, "Couldn't find xml file " + SERVER_LIST_FILE);
            return;
        }

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fileReader);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        if ("item".equals(name)) {
                            String pkg = parser.getAttributeValue(null, "package");
                            String cls = parser.getAttributeValue(null, "class");
                            // Per-item try: one bad entry is printed and the loop moves on to the
                            // next item.
                            try {
                                LogUtils.LOGE(TAG, "runBootService:" + pkg + "/" + cls);
                                Intent intent = new Intent().setClassName(pkg, cls);
                                context.startService(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                // A parse exception ends the whole loop at the outer catch; services already
                // started stay started.
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // fileReader cannot be null here, because the FileNotFoundException path returned
                // before this try.
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and returns a new map but appends to the existing source and media lists without
     * clearing them, so each call adds its pages to those lists.
     */
    public TreeMap<String, Page> getPages(String file) {

        TreeMap<String, Page> listPages = new TreeMap<>();
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(new File(file));
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fileReader);
                int eventType = parser.getEventType();
                Page page = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String item = parser.getName();
                            if ("item".equals(item)) {
                                try {
                                    page = new Page();
                                    String src = parser.getAttributeValue(null, "isSrc");
                                    String media = parser.getAttributeValue(null, "isMedia");
                                    int isSrc = src != null ? Integer.parseInt(src) - 1 : -1;
                                    int isMedia = media != null ? Integer.parseInt(media) - 1 : -1;
                                    page.setPageName(parser.getAttributeValue(null, "name"));
                                    page.setSrcPage(src != null && isSrc >= 0);
                                    page.setMediaPage(media != null && isMedia >= 0);
                                    page.setPackageName(parser.getAttributeValue(null, "package"));
                                    page.setActivityName(parser.getAttributeValue(null, "activity"));

                                    // A repeated name replaces the earlier entry in the map, but
                                    // both pages stay in whichever lists they joined.
                                    listPages.put(page.getPageName(), page);

                                    if (page.isSrcPage()) {
                                        // An index past the current end appends; otherwise it
                                        // inserts and shifts later pages. Example, items in file
                                        // order with isSrc 3, 1, 2: A appends to give [A], B
                                        // inserts at 0 to give [B, A], C inserts at 1 to give [B,
                                        // C, A].
                                        if(isSrc >= mListSource.size()) {
                                            mListSource.addLast(page);
                                        }
                                        else {
                                            mListSource.add(isSrc, page);
                                        }
                                    }
                                    if (page.isMediaPage()) {
                                        if(isMedia >= mListMedia.size()) {
                                            mListMedia.addLast(page);
                                        }
                                        else {
                                            mListMedia.add(isMedia, page);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            LogUtils.LOGE(TAG, "Couldn't find xml file " + file);
        }

        for (Map.Entry<String, Page> entry : listPages.entrySet()) {
            Page page = entry.getValue();
            LogUtils.LOGE(TAG, page.toString());
        }
        return listPages;
    }

    public void switchSource() {
        LogUtils.LOGE(TAG, "switch source");
        switchPage(mListSource);
    }

    public void switchMedia() {
        LogUtils.LOGE(TAG, "switch media");
        switchPage(mListMedia);
    }

    /**
     * Finds the index of the page whose package equals mstrTopPackage; if none matches, count
     * wraps to 0. Example with three pages and no match: 1, 2, then 3 resets to 0. If that page's
     * app already has a task, it steps one further, wrapping at the end, then launches the result
     * and records it as the top package. An empty list makes list.get(0) throw, and the catch
     * below swallows it.
     */
    private void switchPage(LinkedList<Page> list) {
        try {
            //查找当前界面处于第几位
            int count = 0;

            for (Page page : list) {
                LogUtils.LOGD(TAG, "index:" + count + ", " + page.toString());
                if (page.getPackageName().equals(mstrTopPackage)) break;

                if (++count >= list.size()) {
                    count = 0;
                }
            }

            Page startPage = list.get(count);
            //该页面的应用已在运行时,跳到下一个
            if (isAppRunning(context, list.get(count).getPackageName())) {
                if (++count >= list.size()) {
                    count = 0;
                }
                startPage = list.get(count);
            }

            launcherApp(startPage.getPackageName(), startPage.getActivityName());
            // Updates the top package without waiting for notifyTopPackage, so a second quick
            // switch continues from the page just launched.
            mstrTopPackage = startPage.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans at most 100 tasks from getRunningTasks and matches on each task's base activity
     * package.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

        boolean isAppRunning = false;
        if (list != null && list.size() > 0) {
            for (ActivityManager.RunningTaskInfo info : list) {
                if (info.baseActivity.getPackageName().equals(packageName)) {
                    isAppRunning = true;
                    break;
                }
            }
        }
        return isAppRunning;
    }

    /**
     * Searches the media list, then the source list, then every mapped page, and finally the
     * PackageManager's launcher-category activities. Each stage runs only if the earlier ones
     * found nothing, and within a stage the last match wins because the loops do not break.
     * Returns null when the package appears nowhere.
     */
    public String getLauncherActivity(String pkg) {
        String activityName = null;
        for (Page li : mListMedia) {
            if (li.getPackageName().equals(pkg)) {
                activityName = li.getActivityName();
            }
        }

        if (activityName == null) {
            for (Page li : mListSource) {
                if (li.getPackageName().equals(pkg)) {
                    activityName = li.getActivityName();
                }
            }
        }

        if (activityName == null) {
            for (Map.Entry<String, Page> entry : mMapPages.entrySet()) {
                Page li = entry.getValue();
                if (li.getPackageName().equals(pkg)) {
                    activityName = li.getActivityName();
                }
            }
        }

        if (activityName == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, 0);
            for (int i = 0; i < appList.size(); i++) {
                ResolveInfo resolveInfo = appList.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.equals(pkg)) {
                    LogUtils.LOGD(TAG, "find:" + resolveInfo.activityInfo.name);
                    activityName = resolveInfo.activityInfo.name;
                }
            }
        }

        return activityName;
    }

    /**
     * A null package does nothing; a null activity is filled in by getLauncherActivity. Exceptions
     * are printed, not rethrown, so callers cannot tell whether the launch happened.
     */
    public void launcherApp(String packageName, String activity) {
        LogUtils.LOGD(TAG, "launcherApp:" + packageName);
        try {
            if (packageName != null) {
                Intent intent = new Intent();
                if(activity ==null){
                    activity = getLauncherActivity(packageName);
                    intent.setClassName(packageName,activity);
                }else{
                    intent.setClassName(packageName, activity);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LogUtils.LOGE(TAG, intent.toString());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only after startActivity returns normally. An unknown page name or any
     * exception gives false. The receiving activity gets the page name as the "page" extra, and
     * the "device" extra only when jsonDevice is non-null.
     */
    public boolean launcherAppEx(String page, String jsonDevice) {
        Page pg = mMapPages.get(page);
        LogUtils.LOGD(TAG, "launcherAppEx:" + page + ", extra:"+jsonDevice);
        try {

            if (pg != null) {

                Intent intent = new Intent();
                intent.setClassName(pg.getPackageName(), pg.getActivityName());
                intent.putExtra("page", pg.getPageName());
                if(null!=jsonDevice)
                    intent.putExtra("device",jsonDevice);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LogUtils.LOGE(TAG, intent.toString());
                context.startActivity(intent);
                return  true;
            }else{
                LogUtils.LOGE(TAG, "could not find page:" + page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void startPhonePage(JacState.eCallState type, String strNumber ,boolean bFullDisplay) {
        // The call screen is whatever the map holds under the name "btcall"; the call state
        // travels as its nativeInt value.
        Page pg = mMapPages.get("btcall");
        try {

            if (pg != null) {

                Intent intent = new Intent();
                intent.setClassName(pg.getPackageName(), pg.getActivityName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("call_type", type.nativeInt);
                intent.putExtra("call_number", strNumber);
                intent.putExtra("full_display", bFullDisplay);
                LogUtils.LOGE(TAG, intent.toString());
                context.startActivity(intent);
            }else{
                LogUtils.LOGE(TAG, "could not find page:btcall");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Registered pages are always appended to the end of the lists they join, ignoring any
     * configured position. When the name already exists, old entries are removed only from the
     * lists the new record joins. Returns false only when a step throws.
     */
    public  boolean registerSource(String page,String packageName,String activity,boolean isSrc,boolean isMedia){
        try {
            Page record = new Page();
            record.setPageName(page);
            record.setPackageName(packageName);
            record.setActivityName(activity);
            record.setSrcPage(isSrc);
            record.setMediaPage(isMedia);
            if(mMapPages.containsKey(page)) {
                Page src = mMapPages.get(page);
                LogUtils.LOGE(TAG,"replace page:"+page+" from:"+src.getPackageName()+" to:"+packageName);
                if(isSrc)removePage(page,mListSource);
                if(isMedia)removePage(page,mListMedia);
            }
            mMapPages.put(page,record);
            LogUtils.LOGE(TAG,"register page:"+record.toString());
            if(isSrc)
                mListSource.addLast(record);
            if(isMedia)
                mListMedia.addLast(record);
        } catch (Exception e) {
            e.printStackTrace();
            return  false;
        }
        return  true;
    }

    private void removePage(String page,LinkedList<Page> list){
        // Iterator.remove lets every entry with that name be dropped during the walk; removing
        // through the list inside a for-each would raise ConcurrentModificationException.
        Iterator<Page> iterator = list.iterator();
        while (iterator.hasNext()){
            Page next = iterator.next();
            if(next.getPageName().equals(page))
                iterator.remove();
        }
    }

    /**
     * Returns true only for AUDIOFOCUS_GAIN when pkg resolves to an activity through
     * getLauncherActivity. Losses and other codes return false.
     */
    public boolean getMediaByAudioFocus(int focusChange, int streamType, String pkg) throws Exception {
        boolean getmedia = false;
        AudioInc.JacAudioStream type =  AudioInc.JacAudioStream.JAC_STREAM_NONE;
        String act = getLauncherActivity(pkg);
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                if(act!=null) {
                    getmedia = true;
                }
            // AUDIOFOCUS_GAIN has no break, so it falls through and also logs the converted stream
            // type, like the transient gains.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                type =  AudioInc.JacAudioStream.nativeToType(streamType);
                LogUtils.LOGE(TAG, "gain audio focus: stream:"+type +" " + pkg+"/"+act);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                LogUtils.LOGE(TAG, "loss audio focus:"+pkg+"/"+act);
                break;

            default:
                break;

        }
        return getmedia;
    }

    /**
     * 记录当前顶层包名,更新导航可见状态
     * @param strPackage
     */
    public void notifyTopPackage(String strPackage) {
        // Example: top moves from the "gps" page's package to another package, the state flips
        // true to false and false is pushed once; a further non-gps package pushes nothing.
        mstrTopPackage = strPackage;
        boolean bGPSVisable = false;

        //实时更新gps状态
        Page gps = mMapPages.get("gps");
        if(gps != null && mstrTopPackage.equals(gps.getPackageName())){
            bGPSVisable = true;
        }
        if(mbGpsVisable != bGPSVisable){
            LogUtils.LOGE(TAG,"OnGpsVisable:"+bGPSVisable);
            mbGpsVisable = bGPSVisable;
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_NAVIGATION, mbGpsVisable));
        }

        // Pushes MSG_CMD_LASTMEMORY at most once per call, for the first media page in name order
        // whose package matches.
        for (Map.Entry<String, Page> entry : mMapPages.entrySet()) {
            Page page = entry.getValue();
            // 通知最后一次播放的音源是哪个
            if (page.getPackageName().equals(strPackage) && page.isMediaPage()){
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_LASTMEMORY,strPackage));
                break;
            }
        }
    }

    /**
     * 启动上次记忆的音源
     */
    public void launcherLastSource() {
        // A DataStore failure is logged and treated like no memory. A null or empty result
        // launches nothing; otherwise the package is launched with its activity resolved by
        // getLauncherActivity.
        String lastMemSrc = null;
        try{
            lastMemSrc =  DataStore.getLastSource();
            LogUtils.LOGE(TAG,"last memory source:"+lastMemSrc);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(lastMemSrc!=null&&!lastMemSrc.isEmpty())
            launcherApp(lastMemSrc,null);
    }

    private void killPackage(String name){
        try {
            LogUtils.LOGE(TAG,"kill package:"+name);
            // When the package is in front, the "home" page is started before its background
            // processes are killed; mstrTopPackage is not changed here.
            if(name.equals(mstrTopPackage)){
                launcherAppEx("home",null);
            }

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.killBackgroundProcesses(name);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the first page name in name order for the package, or the literal "unknown" when
     * none matches.
     */
    public String queryPageName(String packagename){

        for (Map.Entry<String, Page> entry : mMapPages.entrySet()) {
            Page page = entry.getValue();
            if (page.getPackageName().equals(packagename)){
                return page.getPageName();
            }
        }

        return "unknown";
    }

    /**
     * Returns null for an unregistered page name.
     */
    public Page getPage(String page){
        if (mMapPages.containsKey(page)){
            return mMapPages.get(page);
        }
        return null;
    }


}

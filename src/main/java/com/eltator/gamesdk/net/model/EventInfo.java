/*
 * Fetches event info for the current app id through the server's getEventInfo action, and caches
 * the whole response as JSON in shared preferences under "event_info". A failed or empty response
 * removes that key instead, so no older value is left behind. When the returned data's status flag
 * is set, the icon URL is also handed to the image loader. toString serializes this object with
 * Gson, including the nested Data, and that string is what gets cached.
 */
package com.eltator.gamesdk.net.model;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltator.gamesdk.net.http.CallBackAdapter;
import com.eltator.gamesdk.net.http.TwHttpUtils;
import com.eltator.gamesdk.net.image.ImageLoader;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.gamesdk.utils.SPUtils;
import com.google.gson.Gson;

public class EventInfo extends BaseData {

    /**
     * Gson fills this from the response key "eventInfo", because there is no name override;
     * getData exposes it.
     */
    private Data eventInfo;

    public Data getData() {
        return eventInfo;
    }

    public static void eventInfo(final Context context) {
        TwHttpUtils.getInstance()
                   .postBASE_URL()
                   .addDo("getEventInfo")
                   .addParams("appid", TwBaseInfo.gAppId)
                   .build()
                   .execute(new CallBackAdapter<EventInfo>(EventInfo.class) {

                       @Override
                       protected void onNext(EventInfo entity) {
                           // A ret of 1 counts as success. A null entity or any other ret clears
                           // the cached "event_info" entry rather than keeping the previous one.
                           if (entity != null && entity.getRet() == 1) {
                               if (entity.getData().isStatus()) {
                                   // The 64x64 view only serves as the target of the load and is
                                   // not added to any layout here.
                                   final ImageView mont_img_logo = new ImageView(context);
                                   mont_img_logo.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
                                   ImageLoader.getInstance(3, ImageLoader.Type.LIFO).
                                           loadImage(entity.getData().getIcon(), mont_img_logo, true);
                               }
                               SPUtils.put(context, "event_info", entity.toString());
                           } else {
                               SPUtils.remove(context, "event_info");
                           }
                       }

                       @Override
                       protected void onError(int ret, String msg) {
                           super.onError(ret, msg);
                           Log.i(getClass().getSimpleName(), ret + msg);
                       }
                   });
    }

    public class Data {
        private boolean status;
        private String icon;
        private String address;

        public boolean isStatus() {
            return status;
        }

        public String getIcon() {
            return icon;
        }

        public String getAddress() {
            return address;
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

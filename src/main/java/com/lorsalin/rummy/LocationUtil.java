/*
 * Obtains one device location and hands it to the game. fetchLocationForGame calls
 * getCurrentLocation, which starts fused updates, tries cached platform fixes, registers platform
 * update listeners and finally asks the fused client for its last location. The static
 * locationDelivered flag is reset per call and shared by all these sources, so only the first fix
 * reaches the listener, which evaluates a script on the game thread. checkGpsPermissionAndLocate,
 * checkLocationSettings2 and the two handle methods form permission and settings round trips whose
 * answers return through request codes 500 and 200011.
 */
package com.lorsalin.rummy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationUtil {

    /**
     * Coarse comes first, so grantResults[0] in handlePermissionResult reports the coarse
     * permission.
     */
    final static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Shared between requestFusedLocation, its callback and removeLocationUpdates, which stop the
     * fused updates through them; getCurrentLocation may later replace fusedClient with a fresh
     * client for getLastLocation.
     */
    static FusedLocationProviderClient fusedClient;
    static LocationCallback locationCallback;
    /**
     * Every SimpleLocationListener registered, so that the first delivered fix removes them all.
     */
    static final List<SimpleLocationListener> platformListeners = new CopyOnWriteArrayList<>();
    /**
     * Set to 0 at the start of each getCurrentLocation call and to 1 once any source has passed a
     * fix to the listener; every delivery path checks it first.
     */
    static int locationDelivered = 0;
    /**
     * Only ever set back to 0 here, so the comparison in each delivery check rejects a fix lying
     * exactly at latitude 0, longitude 0.
     */
    static double lastLatitude  = 0;
    static double lastLongitude = 0;

    /**
     * Low-power request with a 20 s interval and a 10 s fastest interval; it only builds the
     * settings check in checkLocationSettings2 and is never used to fetch a location.
     */
    private static LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_LOW_POWER)
            .setInterval(20*1000)
            .setFastestInterval(10*1000);

    //位置监听器
    private static class SimpleLocationListener implements LocationListener {
        //传入locationManager对象,方便在获取到当前位置时取消定位请求，移除监听等任务
        private LocationManager locationManager;
        /**
         * These fields shadow the outer statics of the same name; they record the latest fix, but
         * the delivery check below reads LocationUtil.lastLatitude and lastLongitude explicitly.
         */
        private double lastLatitude = 0;
        private double lastLongitude = 0;
        private LocationResultListener listener;
        /**
         * True until this listener has unregistered itself: the first fix removes it, and later
         * fixes skip the removal.
         */
        private boolean removalPending = true;

        public SimpleLocationListener(LocationManager locationManager, LocationResultListener listener) {
            this.locationManager = locationManager;
            this.listener = listener;
            platformListeners.add(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            //在此获取到当前位置的经纬度信息
            if (location == null) {
                // A null fix is reported as a failure, but the listener stays registered, so later
                // fixes can still arrive and succeed.
                if(listener != null) listener.onFail("location == null");
                LogUtil.e("LuckyLocationUtil", "location is null");
                return;
            }

            LogUtil.d("LuckyLocationUtil", "location.getLongitude = "+location.getLongitude() +",location.getLatitude = "+location.getLatitude());
            lastLatitude = location.getLatitude();
            lastLongitude = location.getLongitude();

            // Up to three of these listeners may run at once alongside the fused sources; the
            // shared flag lets only the first of them to see a fix call onLocation.
            if (listener != null && locationDelivered == 0 && !(location.getLongitude() == LocationUtil.lastLongitude && location.getLatitude() == LocationUtil.lastLatitude)) {
                listener.onLocation(location);
                locationDelivered = 1;
                removeLocationUpdates();
            }

            // A listener whose fix was not delivered removes only itself.
            try {
                if (locationManager != null && removalPending) {
                    // 移除位置更新监听
                    locationManager.removeUpdates(this);
                    LogUtil.d("LuckyLocationUtil", "onLocationChanged removeUpdates");
                    removalPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            //定位提供者在不可用的时候调用
            LogUtil.e("LuckyLocationUtil", "onProviderDisabled："+provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            //定位提供者启动的时候调用
            LogUtil.e("LuckyLocationUtil", "onProviderEnabled："+provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            //定位状态改变的时候调用
            LogUtil.e("LuckyLocationUtil", "onStatusChanged："+provider + status);
        }
    }

    /**
     * Callback for getCurrentLocation; onLocation is called at most once per call, and onFail only
     * for a null context or a null platform fix.
     */
    public interface LocationResultListener {
        public void onLocation(Location location);
        public void onFail(String reason);
    }

    /**
     * Starts high-accuracy fused updates, every 10 s and at most every 5 s, delivered on the main
     * looper. It has no effect when Play Services is unavailable or neither location permission is
     * granted, and any exception is only printed.
     */
    static void requestFusedLocation(LocationResultListener listener) {
        LogUtil.e("LuckyLocationUtil", "getLocationUsingFusedLocationProvider begin");
        try {
            //没有Google服务，检测是否安装
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppGlobals.activity) != ConnectionResult.SUCCESS) {
                return;
            }

            fusedClient = LocationServices.getFusedLocationProviderClient(AppGlobals.activity);

            LocationRequest request = LocationRequest.create();
            request.setInterval(10000);
            request.setFastestInterval(5000);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // The callback removes itself after its first non-null fix, whether or not that fix
            // was delivered, so at most one location comes from this stream.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        LogUtil.e("LuckyLocationUtil", "getLocationUsingFusedLocationProvider success:"+"lat:"+location.getLatitude()+"lon:"+location.getLongitude());

                        // Unlike SimpleLocationListener, listener is not null-checked here;
                        // getCurrentLocation reaches this call only with a non-null listener.
                        if (locationDelivered == 0 && !(location.getLongitude() == lastLongitude && location.getLatitude() == lastLatitude)) {
                            listener.onLocation(location);
                            locationDelivered = 1;
                            removeLocationUpdates();
                        }
                        fusedClient.removeLocationUpdates(this);
                    }
                }
            };

            // Either permission is enough here, unlike the platform update requests in
            // getCurrentLocation, which need fine location.
            if (ContextCompat.checkSelfPermission(AppGlobals.activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(AppGlobals.activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops every platform listener and the latest fused updates once a fix has been delivered, as
     * sources that have not answered yet, such as GPS indoors, would otherwise keep running.
     */
    static void removeLocationUpdates() {
        for (SimpleLocationListener platformListener : platformListeners) {
            platformListener.locationManager.removeUpdates(platformListener);
            platformListeners.remove(platformListener);
        }
        if (fusedClient != null && locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * 获取当前位置，先用 LocationManager，再用 google play service 的 FusedLocationProvider.
     * */
    public static void getCurrentLocation(Context context, final LocationResultListener listener) {
        // With no listener there is nobody to tell, so the call does nothing.
        if(listener == null)
            return;

        if (context == null) {
            listener.onFail("context not null");
            return;
        }

        // 获取位置管理服务
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        //高功耗
        criteria.setPowerRequirement(Criteria.POWER_HIGH);

        //没有定位权限，直接返回
        if (ContextCompat.checkSelfPermission(AppGlobals.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(AppGlobals.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // Permission is checked against AppGlobals.activity rather than the passed context,
            // and a missing permission returns without calling onFail.
            LogUtil.e("LuckyLocationUtil", "getCurrentLocation: no location permission");
            return;
        }

        //防止一次请求多次的获取位置回调
        locationDelivered = 0;
        // Resetting here, before any source starts, lets a new call deliver again even after an
        // earlier call delivered.
        lastLongitude = 0;
        lastLatitude = 0;
        // Fused updates start first and arrive asynchronously on the main looper, so they compete
        // with the paths below through the shared flag.
        requestFusedLocation(listener);

        //根据设置的Criteria对象，获取最符合此标准的provider对象
        String currentProvider = locationManager.getBestProvider(criteria, true);
        Location currentLocation = null;

        // getBestProvider was asked for enabled providers only, so null here means none matched
        // and the fallback lookups below decide.
        if (currentProvider != null) {

            //根据当前的定位提供者，获取最后定位信息
            currentLocation = locationManager.getLastKnownLocation(currentProvider);

            if (currentLocation != null) {
                LogUtil.e("LuckyLocationUtil", "getCurrentLocation has location0:" +"lat:"+currentLocation.getLatitude()+"lon:"+currentLocation.getLongitude());
            }

        }

        // The cached-fix order is best provider, then network, then GPS, then passive; each step
        // runs only while nothing has been found and its provider is enabled.
        if (currentLocation == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            //无法获取位置信息时，使用Network（基站、Wifi等）获取当前定位信息
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (currentLocation != null) {
                LogUtil.e("LuckyLocationUtil", "getCurrentLocation has location1:" +"lat:"+currentLocation.getLatitude()+"lon:"+currentLocation.getLongitude());
            }
        }
        if (currentLocation == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //仍无法获取位置信息时，使用GPS获取当前定位信息
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLocation != null) {
                LogUtil.e("LuckyLocationUtil", "getCurrentLocation has location2:" +"lat:"+currentLocation.getLatitude()+"lon:"+currentLocation.getLongitude());
            }
        }
        if (currentLocation == null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            //仍无法获取位置信息时，使用passive获取当前定位信息
            currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (currentLocation != null) {
                LogUtil.e("LuckyLocationUtil", "getCurrentLocation has location3:" +"lat:"+currentLocation.getLatitude()+"lon:"+currentLocation.getLongitude());
            }
        }
        // A cached fix found by any step is delivered at once, which also skips the update
        // requests and the fused last-location lookup below.
        if (currentLocation != null) {
            //经纬度
            LogUtil.e("LuckyLocationUtil", "getLastKnownLocation0:" +"lat:"+currentLocation.getLatitude()+"lon:"+currentLocation.getLongitude());
            //防止一次请求多次的获取位置回调
            if (locationDelivered == 0 && !(currentLocation.getLongitude() == lastLongitude && currentLocation.getLatitude() == lastLatitude)) {
                listener.onLocation(currentLocation);
                locationDelivered = 1;
                removeLocationUpdates();
            }
        } else {
            LogUtil.e("location", "location is null0");
        }
        // Live platform updates are requested only with fine permission and only when nothing was
        // delivered yet; each uses at least 8000 ms and 2 m between updates and its own
        // SimpleLocationListener.
        if (ActivityCompat.checkSelfPermission(AppGlobals.activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && locationDelivered == 0) {

            if (!TextUtils.isEmpty(currentProvider)) {
                LogUtil.d("LuckyLocationUtil", "requestLocationUpdates bestProvider = " + currentProvider + " available");
                // Fixes are delivered on the main looper, as the game thread that calls this has
                // none.
                //请求位置更新
                locationManager.requestLocationUpdates(currentProvider, 8000, 2, new SimpleLocationListener(locationManager, listener), Looper.getMainLooper());
            }
            //GPS
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !currentProvider.equals(LocationManager.GPS_PROVIDER)) {
                // GPS and network are added as extra sources only when enabled and not already the
                // best provider, so at most three platform listeners are registered per call.
                LogUtil.d("LuckyLocationUtil", "requestLocationUpdates gps LocationUtil available2");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 8000, 2, new SimpleLocationListener(locationManager, listener), Looper.getMainLooper());
            }

            //基站
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !currentProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                LogUtil.d("LuckyLocationUtil", "requestLocationUpdates network LocationUtil available1");
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 8000, 2, new SimpleLocationListener(locationManager, listener), Looper.getMainLooper());
            }

        }

        if(locationDelivered == 0) //之前没有获取到位置，继续尝试使用google play service的方式获取位置
        {
            // Reached when no cached platform fix was delivered; the fused client's last location
            // gives one more cached source.
            try{
                //没有Google服务，检测是否安装
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppGlobals.activity) != ConnectionResult.SUCCESS) {
                    return;
                }

                LogUtil.d("LuckyLocationUtil", " FusedLocationProviderClient getFusedLocationProviderClient");
                fusedClient = LocationServices.getFusedLocationProviderClient(AppGlobals.activity);
                // The success listener is tied to AppGlobals.activity, so the Task drops it if
                // that activity stops before the lookup completes.
                fusedClient.getLastLocation()
                        .addOnSuccessListener(AppGlobals.activity, location -> {
                            // Got last known location. In some rare situations this can be null.
                            LogUtil.e("LuckyLocationUtil","FusedLocationProviderClient getLastLocation1:" );
                            if (location != null) {
                                LogUtil.e("LuckyLocationUtil","FusedLocationProviderClient success:" +"lat:"+location.getLatitude()+"lon:"+location.getLongitude());
                                //防止一次请求多次的获取位置回调
                                if (locationDelivered==0 && !(location.getLongitude() == lastLongitude && location.getLatitude() == lastLatitude)) {
                                    listener.onLocation(location);
                                    locationDelivered = 1;
                                    removeLocationUpdates();
                                }
                            }
                        });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests a location and forwards it to the game as JSON. For latitude 12.5 and longitude
     * 77.25 the game thread evaluates
     * AppInfo.getLocationFromNative('{"lat":"12.5","lon":"77.25"}'); failures are only logged, so
     * this path sends the game no reply.
     */
    public static void fetchLocationForGame() {
        try{
            LocationUtil.getCurrentLocation(AppGlobals.activity, new LocationResultListener() {
                @Override
                public void onLocation(Location location) {
                    LogUtil.d("LuckyLocationUtil", "location Sucess" );
                    try{
                        JSONObject jsonObject = new JSONObject();
                        // Coordinates are concatenated into strings, so the game receives text
                        // values rather than JSON numbers.
                        jsonObject.put("lat",""+location.getLatitude());
                        jsonObject.put("lon",""+location.getLongitude());
                        final String script = String.format("AppInfo.getLocationFromNative('%s');", jsonObject.toString());
                        // evalString goes through runOnGameThread so the script runs on the
                        // engine's thread, not on whichever thread delivered the fix.
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString(script);
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFail(String reason) {
                    LogUtil.e("LuckyLocationUtil", "getLuckyCurrentLocation onFail: " + reason);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Receives the answer to the settings dialog started by checkLocationSettings2 with code
     * 200011; accepting leads back into checkGpsPermissionAndLocate, while cancelling only logs.
     */
    public static void handleLocationSettingsResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200011) {
            if (resultCode == Activity.RESULT_OK) {
                LogUtil.d("LuckyLocationUtil", "location guide click ok");
                checkGpsPermissionAndLocate();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                LogUtil.d("LuckyLocationUtil", "location guide click cancel");
            }
        }
    }

    /**
     * Receives permission answers; only request code 500, the one checkGpsPermissionAndLocate
     * uses, is acted on.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.e("LuckyLocationUtil", "location requestCode:"+requestCode);
        if (grantResults.length>0) {
            for (int i=0; i<grantResults.length; i++) {
                LogUtil.e("LuckyLocationUtil", "location grantResult:"+i+":"+grantResults[i]);
            }
        }
        switch (requestCode) {
            case 500:
                try{
                    // Only the first result decides, which is coarse location per
                    // LOCATION_PERMISSIONS; a grant fetches the location for the game.
                    if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        fetchLocationForGame();
                    } else {
                        LogUtil.e("LuckyLocationUtil", "location grantResult forbid");
                        // On denial the game still gets a reply,
                        // AppInfo.getLocationFromNative('{"lat":"","lon":""}'), with empty strings
                        // for both values.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("lat","");
                        jsonObject.put("lon","");
                        final String script = String.format("AppInfo.getLocationFromNative('%s');", jsonObject.toString());
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString(script);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Checks whether the device location settings satisfy the low-power locationRequest. When the
     * user must change something, the system dialog is started with code 200011 and its answer
     * returns through handleLocationSettingsResult. Success and every other status code end here
     * with no further action.
     */
    public static void checkLocationSettings2() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(AppGlobals.activity).checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    task.getResult(ApiException.class);

                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // The cast fails for an ApiException that cannot be resolved; that
                                // case and a failed intent send both end the check silently.
                                ResolvableApiException resolve = (ResolvableApiException) e;
                                LogUtil.e("LuckyLocationUtil", "startResolutionForResult 1");
                                //go to start confirm popup activity, so that we can get result in onActivityResult
                                resolve.startResolutionForResult(AppGlobals.activity, 200011);
                            } catch (IntentSender.SendIntentException sendEx) {
                                //ignore
                            } catch (ClassCastException ex) {
                                break;
                            }
                            break;
                    }
                }
            }
        });
    }
    //检测gps权限，如果已经获得权限，直接执行获取位置
    public static void checkGpsPermissionAndLocate() {
        // Acts only when the GPS provider is enabled; otherwise nothing happens and the game gets
        // no result. Without fine permission it asks for both location permissions with code 500,
        // whose answer arrives in handlePermissionResult. With fine permission it fetches the
        // location at once.
        LogUtil.e("TAG", "showLuckyGPSContacts 0");
        Activity activity = AppGlobals.activity;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        //判断gps是否开启
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.e("TAG", " showLuckyGPSContacts 1");
                //请求权限
                ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS,
                        500);
            } else {
                LogUtil.e("TAG", "showLuckyGPSContacts 2");
                //执行获取位置
                fetchLocationForGame();
            }
        }
    }
}

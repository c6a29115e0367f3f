package com.zalrarex.intellimobile.copicloud;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * The "Mapa" tab of the shop picker: each shop that has coordinates is a marker, and picking a
 * marker's shop leads to the same choice of service and payment as the list.
 */
public class ShopPickerMapFragment extends Fragment {

    MapView map;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Configuration.getInstance().load(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()));
        Configuration.getInstance().setUserAgentValue(getContext().getPackageName());
        map = new MapView(getContext());
        map.setMultiTouchControls(true);
        map.getController().setZoom(15.0);
        return map;
    }

    public void updatePaymentInFragment(String payment, final ArrayList<Center> shops, Center favourite) {
        map.getOverlays().clear();
        for (final Center shop : shops) {
            if (shop.latitude == null || shop.longitude == null) continue;
            Marker marker = new Marker(map);
            marker.setPosition(new GeoPoint(shop.latitude, shop.longitude));
            marker.setTitle(shop.name);
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    // The list fragment holds the dialogs; it indexes the same list of shops.
                    ((ShopPickerActivity) getActivity()).instanceFragmentList.pickServiceType(shops.indexOf(shop));
                    return true;
                }
            });
            map.getOverlays().add(marker);
            if (favourite != null && shop.id.equals(favourite.id)) map.getController().setCenter(marker.getPosition());
        }
        map.invalidate();
    }
}

/*
 * Shows the cart screen. The constructor binds printItems to the cart list held by the Dashboard
 * instance, so both refer to one list. onCreateView sets the title, inflates the layout, and shows
 * either the empty-cart image or the list filled through CustomAdapterCart.
 */
package com.zalrarex.intellimobile.copicloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Carrito de Copicloud
 */
public class CartFragment extends Fragment {

    private String TAG = "NewCopicloud";
    CustomAdapterCart adapter;
    public ArrayList<CopiPrint> printItems = new ArrayList<CopiPrint>();
    Dashboard dash;

    /**
     * The list is taken by reference, so items added to dash.cart later are seen here without
     * copying.
     */
    public CartFragment(){
        dash = Dashboard.getInstance(getContext());
        printItems = dash.cart;
    }

    public static CartFragment newInstance() {
        return new CartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setActionBarTitle("Carrito");
        View rootView = inflater.inflate(R.layout.cart_fragment, container, false);

        ImageView noCart = (ImageView) rootView.findViewById(R.id.imgCart);
        RelativeLayout cart = (RelativeLayout) rootView.findViewById(R.id.cart);

        // The size is checked only when the view is built, so a list that empties afterwards keeps
        // the list layout until the view is recreated.
        if (printItems.size() > 0) {
            ListView listView = (ListView) rootView.findViewById(R.id.printList);
            // The adapter is given rootView as well as the list, so it can reach other views in
            // this layout.
            adapter = new CustomAdapterCart((MainActivity) getActivity(), printItems, rootView);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
            noCart.setVisibility(View.GONE);
            cart.setVisibility(View.VISIBLE);
        } else {
            noCart.setVisibility(View.VISIBLE);
            cart.setVisibility(View.GONE);
        }

        return rootView;

    }


}

/*
 * Builds an eleven-row list that lets the user view and change the print options of one CopiPrint
 * item and shows its price. The constructor and the five-argument reload turn the item's page
 * count into page-number lists. They also map the item's current copies, pages per sheet, paper
 * size and page range to spinner indexes, with fallbacks when a value is not found. Each spinner
 * or two-button switch writes the user's choice straight into the item, calls calculatePrice, and
 * then calls the no-argument reload. That reload calls notifyDataSetChanged, so every row is
 * rebuilt from the item. calculatePrice keeps the item's validPrice and final_price in step with
 * the chosen options, and the last row reads them.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterPrint extends BaseAdapter {
    /**
     * Pricing rules searched by calculatePrice. A rule applies when its colorMode, isDuplex and
     * paperSize strings equal the item's colormode, duplex and paper_size.
     */
    ArrayList<Rules> rules = new ArrayList<Rules>();
    /**
     * Choices for the number of copies, shown by the row-1 spinner. The constructor and reload
     * take the caller's list object itself, so its order fixes the spinner indexes.
     */
    List<String> NC = new ArrayList<String>();
    /**
     * Choices for pages per sheet, shown by the row-3 spinner. A value is parsed as a number in
     * calculatePrice when it divides the page count.
     */
    List<String> NUP = new ArrayList<String>();
    /**
     * Paper sizes shown by the row-5 spinner. The lookups compare them with the upper-cased item
     * size, so entries are expected in upper case, such as "A4".
     */
    List<String> SIZE = new ArrayList<String>();
    List<String> SINCE = new ArrayList<String>(); //(1,...,last page)
    List<String> UNTIL = new ArrayList<String>(); //(1,...,last page)
    private String TAG = "NewCopicloud";

    Context context;
    /**
     * The print job being edited. Every listener in getView writes into this object directly, and
     * calculatePrice writes its validPrice and final_price back into it.
     */
    CopiPrint item;
    /**
     * Positions in the matching lists that the spinners select when a row is built. A listener
     * updates its own field when the user picks an entry, so the choice survives the next rebuild.
     */
    int selectedSINCE;
    int selectedUNTIL;
    int selectedNC;
    int selectedNUP;
    int selectedSIZE;

    /**
     * The caller's lists become the adapter's own lists. The item's num_pages, and possibly other
     * fields later, are changed in place.
     */
    CustomAdapterPrint(Context context, ArrayList<Rules> r, List<String> NC1,
                       List<String> NUP1, List<String> SIZE1, CopiPrint i){

        this.context = context;
        this.rules = r;
        this.NC = NC1;
        this.NUP = NUP1;
        this.SIZE = SIZE1;
        this.item = i;


        // A page count that is null or the text "null" becomes "1", so the page lists below always
        // get at least one entry. For example, a file whose num_pages is "null" can be printed as
        // page 1 to 1.
        if(CopiPrint.PrintOptions.FILE == item.type){
            if(item.file != null)
                if(item.file.num_pages == null || item.file.num_pages.equals("null"))
                    item.file.num_pages="1";
        }else if(CopiPrint.PrintOptions.NOTE == item.type){
            if(item.note != null)
                if(item.note.num_pages == null || item.note.num_pages.equals("null"))
                    item.note.num_pages="1";
        }


        // Both page lists hold the numbers 1 to the page count as strings. For example, num_pages
        // "3" gives ["1","2","3"] in each list. Integer.valueOf runs on every pass of the loop.
        if(item.type==CopiPrint.PrintOptions.FILE){
            for(int j=1; j<=Integer.valueOf(item.file.num_pages); j++) SINCE.add(Integer.toString(j));
            for(int j=1; j<=Integer.valueOf(item.file.num_pages); j++) UNTIL.add(Integer.toString(j));
        }else if(item.type==CopiPrint.PrintOptions.NOTE){
            for(int j=1; j<=Integer.valueOf(item.note.num_pages); j++) SINCE.add(Integer.toString(j));
            for(int j=1; j<=Integer.valueOf(item.note.num_pages); j++) UNTIL.add(Integer.toString(j));
        }
        // In each search below, the last entry equal to the item's value wins. When nothing
        // matches, the index keeps its value, which in the constructor is the int default 0.
        for(int j=0; j<SINCE.size(); j++){
            if(SINCE.get(j).equals(item.start_page) ) selectedSINCE = j;
        }
        for(int j=0; j<UNTIL.size(); j++){
            if(UNTIL.get(j).equals(item.end_page) ) selectedUNTIL = j;
        }
        for(int j=0; j<NC1.size(); j++){
            if(NC1.get(j).equals(item.copies) ) selectedNC =j;
        }
        for(int j=0; j<NUP1.size(); j++){
            if(NUP1.get(j).equals(item.nup) ) selectedNUP = j;
        }
        for(int j=0; j<SIZE1.size(); j++){
            // The item stores the size in lower case when picked from row 5, so it is upper-cased
            // to match the list. For example, "a4" finds the "A4" entry.
            if(SIZE1.get(j).equals(item.paper_size.toUpperCase()) ) selectedSIZE = j;
        }
        // Index 0 counts as no match here unless the item's size really sits at index 0, so A4's
        // index replaces it when A4 is in the list. The two blocks below apply the same rule with
        // "1" as the default for pages per sheet and for copies.
        if(selectedSIZE==0 && !SIZE1.contains(item.paper_size.toUpperCase())){
            for(int j=0; j<SIZE1.size(); j++){
                if(SIZE1.get(j).equals("A4") ) selectedSIZE = j;
            }
        }
        // This test looks only at whether the index is 0, not at whether the value was found. So
        // an item whose nup sits at index 0 also moves to the "1" entry when the list holds "1".
        if(selectedNUP==0){
            for(int j=0; j<NUP1.size(); j++){
                if(NUP1.get(j).equals("1") ) selectedNUP = j;
            }
        }
        // Copies follow the same index-0 test. For example, with NC1 ["5","1","2"] and copies "5",
        // the first search gives 0, and this block then moves the selection to index 1.
        if(selectedNC==0){
            for(int j=0; j<NC1.size(); j++){
                if(NC1.get(j).equals("1") ) selectedNC = j;
            }
        }
    }

    /**
     * Re-runs the constructor's setup with new lists and a possibly different item, then refreshes
     * the rows and the price. Unlike the constructor, it keeps the current SINCE and UNTIL list
     * objects, which the open page spinners' adapters were built on.
     */
    public void reload( ArrayList<Rules> r, List<String> NC1, List<String> NUP1, List<String> SIZE1, CopiPrint i){

        this.rules = r;
        this.NC = NC1;
        this.NUP = NUP1;
        this.SIZE = SIZE1;
        this.item = i;

        if(CopiPrint.PrintOptions.FILE == item.type){
            if(item.file != null)
                if(item.file.num_pages == null || item.file.num_pages.equals("null"))
                    item.file.num_pages="1";
        }else if(CopiPrint.PrintOptions.NOTE == item.type){
            if(item.note != null)
                if(item.note.num_pages == null || item.note.num_pages.equals("null"))
                    item.note.num_pages="1";
        }

        // rebuild the page lists instead of appending to the previous ones
        SINCE.clear();
        // Clearing both lists keeps their length equal to the new page count. For example, after a
        // move from a 10-page item to a 3-page one they hold "1" to "3", not 13 entries.
        UNTIL.clear();
        if(item.type==CopiPrint.PrintOptions.FILE){
            for(int j=1; j<=Integer.valueOf(item.file.num_pages); j++) SINCE.add(Integer.toString(j));
            for(int j=1; j<=Integer.valueOf(item.file.num_pages); j++) UNTIL.add(Integer.toString(j));
        }else if(item.type==CopiPrint.PrintOptions.NOTE){
            for(int j=1; j<=Integer.valueOf(item.note.num_pages); j++) SINCE.add(Integer.toString(j));
            for(int j=1; j<=Integer.valueOf(item.note.num_pages); j++) UNTIL.add(Integer.toString(j));
        }
        // The selected indexes are not reset before these searches. A value that is not found
        // keeps the index from the previous item, and the index-0 fallbacks below only run when
        // that old index happens to be 0.
        for(int j=0; j<SINCE.size(); j++){
            if(SINCE.get(j).equals(item.start_page) ) selectedSINCE = j;
        }
        for(int j=0; j<UNTIL.size(); j++){
            if(UNTIL.get(j).equals(item.end_page) ) selectedUNTIL = j;
        }
        for(int j=0; j<NC1.size(); j++){
            if(NC1.get(j).equals(item.copies) ) selectedNC =j;
        }
        for(int j=0; j<NUP1.size(); j++){
            if(NUP1.get(j).equals(item.nup) ) selectedNUP = j;
        }
        for(int j=0; j<SIZE1.size(); j++){
            if(SIZE1.get(j).equals(item.paper_size.toUpperCase()) ) selectedSIZE = j;
        }
        if(selectedSIZE==0 && !SIZE1.contains(item.paper_size.toUpperCase())){
            for(int j=0; j<SIZE1.size(); j++){
                if(SIZE1.get(j).equals("A4") ) selectedSIZE = j;
            }
        }
        if(selectedNUP==0){
            for(int j=0; j<NUP1.size(); j++){
                if(NUP1.get(j).equals("1") ) selectedNUP = j;
            }
        }
        if(selectedNC==0){
            for(int j=0; j<NC1.size(); j++){
                if(NC1.get(j).equals("1") ) selectedNC = j;
            }
        }

        // Triggers a rebuild of the rows for the new item, then recomputes validPrice and
        // final_price so the price row matches the new options.
        notifyDataSetChanged();
        calculatePrice();
    }

    /**
     * Eleven fixed rows: 0 name, 1 copies, 2 duplex, 3 pages per sheet, 4 color, 5 paper size, 6
     * all pages, 7 from page, 8 to page, 9 observations, 10 price.
     */
    @Override
    public int getCount() {

        return 11;
    }

    /**
     * The rows have no backing objects. getView reads every value from the item and the option
     * lists instead.
     */
    @Override
    public Object getItem(int position) {

        return null;
    }

    /**
     * Every row reports id 0, because rows are told apart only by position.
     */
    @Override
    public long getItemId(int position) {

        return 0;
    }

    /**
     * A new row view is inflated on every call and convertView is not reused. So after each
     * notifyDataSetChanged every visible row gets fresh widgets and fresh listeners, whose skip
     * counters start again at 0.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every row uses one layout holding all the widgets. Each branch below hides the widgets
        // its option does not use.
        View vi = mInflater.inflate(R.layout.custom_adapter_print, null);

        TextView title = (TextView) vi.findViewById(R.id.titlePrint);
        TextView value = (TextView) vi.findViewById(R.id.valuePrint);
        Spinner spinnerNC = (Spinner) vi.findViewById(R.id.numCopies);
        RelativeLayout switch1 = (RelativeLayout) vi.findViewById(R.id.switchPrint0);
        Button left0 = (Button) vi.findViewById(R.id.buttonLeft0);
        Button right0 = (Button) vi.findViewById(R.id.buttonRight0);
        RelativeLayout switch2 = (RelativeLayout) vi.findViewById(R.id.switchPrint1);
        Button left1 = (Button) vi.findViewById(R.id.buttonLeft1);
        Button right1 = (Button) vi.findViewById(R.id.buttonRight1);
        RelativeLayout switch3 = (RelativeLayout) vi.findViewById(R.id.switchPrint2);
        Button left2 = (Button) vi.findViewById(R.id.buttonLeft2);
        Button right2 = (Button) vi.findViewById(R.id.buttonRight2);
        // These four names all refer to the one spinner found by R.id.spinnerPrint in this row's
        // view. The row's position decides which list that spinner shows.
        Spinner spinnerNUP = (Spinner) vi.findViewById(R.id.spinnerPrint);
        Spinner spinnerSIZE = (Spinner) vi.findViewById(R.id.spinnerPrint);
        Spinner spinnerSINCE = (Spinner) vi.findViewById(R.id.spinnerPrint);
        Spinner spinnerUNTIL = (Spinner) vi.findViewById(R.id.spinnerPrint);

        // Row 0 shows only the document name, taken from the note or the file according to the
        // item type.
        if(position==0){
            if(item.type==CopiPrint.PrintOptions.NOTE){

                title.setText(item.note.name);
            }else if(item.type==CopiPrint.PrintOptions.FILE){

                title.setText(item.file.name);
            }
            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);
            spinnerNUP.setVisibility(View.INVISIBLE);

        }else if(position==1){
            title.setText("Número de copias");

            value.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);
            spinnerNUP.setVisibility(View.INVISIBLE);
            // Enabled explicitly because this row's spinner is the only control the row uses.
            spinnerNC.setEnabled(true);
            Log.d(TAG,"nc "+this.NC);
            // The adapter reads this.NC at build time. After a five-argument reload, the rebuilt
            // row picks up the new list.
            ArrayAdapter<String> adp = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, this.NC);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerNC.setAdapter(adp);

            spinnerNC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // the first callback comes from the initial selection, not from the user
                int count = 0;
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    if(count>=1) {
                        item.copies = NC.get(position);
                        selectedNC = position;
                        calculatePrice();
                        // The price is computed before the rebuild so the new row 10 shows the
                        // updated total.
                        reload();
                    }
                    count++;
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            // Set after the listener is attached. The callback this selection causes is counted
            // and skipped, so an unchanged value does not trigger another rebuild.
            spinnerNC.setSelection(selectedNC);

        }else if(position==2){
            // Row 2 uses the first switch. The other two switches are GONE rather than INVISIBLE,
            // so they take no space in this row.
            title.setText("Doble cara");

            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            spinnerNUP.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.VISIBLE);
            switch2.setVisibility(View.GONE);
            switch3.setVisibility(View.GONE);

            // duplex is kept as the text "true" or "false". "true" highlights the right button and
            // any other value highlights the left one.
            if(item.duplex.equals("true")){

                left0.setTextColor(context.getResources().getColor(R.color.colorAccent));
                left0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_disabled));
                right0.setTextColor(context.getResources().getColor(R.color.white));
                right0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_enabled));
            }else{

                left0.setTextColor(context.getResources().getColor(R.color.white));
                left0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_enabled));
                right0.setTextColor(context.getResources().getColor(R.color.colorAccent));
                right0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_disabled));

            }
            // onTouch fires for every motion event of a gesture (down, moves, up) and returns true
            // to consume it; the value is set once, when the finger is lifted.
            left0.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only a finger lifted on the button flips it; a scroll that starts here is
                    // the list's.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    // Stored as text to match the rules' isDuplex strings that calculatePrice
                    // compares against.
                    item.duplex = "false";
                    calculatePrice();
                    reload();
                    return true;
                }
            });
            right0.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only a finger lifted on the button flips it; a scroll that starts here is
                    // the list's.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    item.duplex = "true";
                    calculatePrice();
                    reload();
                    return true;
                }
            });
            if(item.duplex.equals("true")){

                left0.setTextColor(context.getResources().getColor(R.color.colorAccent));
                left0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_disabled));
                right0.setTextColor(context.getResources().getColor(R.color.white));
                right0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_enabled));
            }else{

                left0.setTextColor(context.getResources().getColor(R.color.white));
                left0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_enabled));
                right0.setTextColor(context.getResources().getColor(R.color.colorAccent));
                right0.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_disabled));

            }

        }else if(position==3){
            // The shared spinner stays visible here, showing the pages-per-sheet list.
            title.setText("Páginas por cara");

            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);

            ArrayAdapter<String> adp = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, this.NUP);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerNUP.setAdapter(adp);

            spinnerNUP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Like the copies spinner, the first callback, caused by the setSelection below,
                // is skipped.
                int count = 0;
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    if(count>=1) {
                        // The text stored here is parsed as a number by calculatePrice. For
                        // example, "2" halves the page count before rounding up to sheets.
                        item.nup = NUP.get(position);
                        selectedNUP = position;
                        calculatePrice();
                        reload();
                    }
                    count++;
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            spinnerNUP.setSelection(selectedNUP);

        }else if(position==4){
            title.setText("Impresión a color");

            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            spinnerNUP.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.VISIBLE);
            switch3.setVisibility(View.INVISIBLE);

            // Any colormode other than "grayscale" highlights the right (color) button.
            if(!item.colormode.equals("grayscale")){

                left1.setTextColor(context.getResources().getColor(R.color.colorAccent));
                left1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_disabled));
                right1.setTextColor(context.getResources().getColor(R.color.white));
                right1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_enabled));
            }else{

                left1.setTextColor(context.getResources().getColor(R.color.white));
                left1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_enabled));
                right1.setTextColor(context.getResources().getColor(R.color.colorAccent));
                right1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_disabled));
            }
            left1.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only a finger lifted on the button flips it; a scroll that starts here is
                    // the list's.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    // "grayscale" and "color" are the values calculatePrice compares with each
                    // rule's colorMode.
                    item.colormode = "grayscale";
                    calculatePrice();
                    reload();
                    return true;
                }
            });
            right1.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only a finger lifted on the button flips it; a scroll that starts here is
                    // the list's.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    item.colormode = "color";
                    calculatePrice();
                    reload();
                    return true;
                }
            });
            if(!item.colormode.equals("grayscale")){

                left1.setTextColor(context.getResources().getColor(R.color.colorAccent));
                left1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_disabled));
                right1.setTextColor(context.getResources().getColor(R.color.white));
                right1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_enabled));
            }else{

                left1.setTextColor(context.getResources().getColor(R.color.white));
                left1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_enabled));
                right1.setTextColor(context.getResources().getColor(R.color.colorAccent));
                right1.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_disabled));
            }

        }else if(position==5){
            // spinnerNUP is not hidden here because it is the same widget as spinnerSIZE, which
            // this row needs.
            title.setText("Tamaño de página");

            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);

            ArrayAdapter<String> adp = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, this.SIZE);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSIZE.setAdapter(adp);

            spinnerSIZE.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                int count =0;
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    if(count>=1) {
                        // Stored in lower case. For example, picking "A4" stores "a4", the form
                        // compared with the rules' paperSize, while the index search upper-cases
                        // it back.
                        item.paper_size = SIZE.get(position).toLowerCase();
                        selectedSIZE = position;
                        calculatePrice();
                        reload();
                    }
                    count++;
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            spinnerSIZE.setSelection(selectedSIZE);

        }else if(position==6){
            title.setText("Todas las páginas");

            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            spinnerNUP.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.VISIBLE);

            // all_pages true highlights the right button, and false highlights the left one.
            if(item.all_pages){

                left2.setTextColor(context.getResources().getColor(R.color.colorAccent));
                left2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_disabled));
                right2.setTextColor(context.getResources().getColor(R.color.white));
                right2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_enabled));
            }else{

                left2.setTextColor(context.getResources().getColor(R.color.white));
                left2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_enabled));
                right2.setTextColor(context.getResources().getColor(R.color.colorAccent));
                right2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_disabled));

            }
            left2.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only a finger lifted on the button flips it; a scroll that starts here is
                    // the list's.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    // Turning all pages off leaves the current start and end pages as they are, so
                    // rows 7 and 8 become usable with that range.
                    item.all_pages = false;
                    calculatePrice();
                    reload();
                    return true;
                }
            });
            right2.setOnTouchListener(new  View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only a finger lifted on the button flips it; a scroll that starts here is
                    // the list's.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) return true;
                    item.all_pages = true;
                    spinnerSINCE.setActivated(false);
                    spinnerUNTIL.setActivated(false);
                    // The range is reset to the whole document. For a 12-page file, index 0 gives
                    // start "1" and index 11 gives end "12".
                    selectedSINCE = 0;
                    selectedUNTIL = UNTIL.size()-1;
                    item.start_page = SINCE.get(selectedSINCE);
                    item.end_page = UNTIL.get(selectedUNTIL);
                    calculatePrice();
                    reload();
                    return true;
                }
            });
            if(item.all_pages){

                left2.setTextColor(context.getResources().getColor(R.color.colorAccent));
                left2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_disabled));
                right2.setTextColor(context.getResources().getColor(R.color.white));
                right2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_enabled));
            }else{

                left2.setTextColor(context.getResources().getColor(R.color.white));
                left2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_left_enabled));
                right2.setTextColor(context.getResources().getColor(R.color.colorAccent));
                right2.setBackground(context.getResources().getDrawable(R.drawable.buttonshape_switch_right_disabled));

            }

        }else if(position==7){
            // Row 7 uses the shared spinner with the start-page list.
            title.setText("Desde");

            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);

            ArrayAdapter<String> adp = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, this.SINCE);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSINCE.setAdapter(adp);

            spinnerSINCE.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                int count = 0;
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    if(count>=1) {
                        // The start page is not checked against the end page here. A start after
                        // the end reaches calculatePrice as a negative page count.
                        item.start_page = SINCE.get(position);
                        selectedSINCE = position;
                        calculatePrice();
                        reload();
                    }
                    count++;
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            // Checked on every rebuild, so the spinner is disabled while all pages is on and
            // enabled again once the user switches it off.
            if(item.all_pages) spinnerSINCE.setEnabled(false);
            spinnerSINCE.setSelection(selectedSINCE);

        }else if(position==8){
            // Row 8 mirrors row 7, using the end-page list and selectedUNTIL.
            title.setText("Hasta");

            value.setVisibility(View.INVISIBLE);
            spinnerNC.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);

            ArrayAdapter<String> adp = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, this.UNTIL);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUNTIL.setAdapter(adp);

            spinnerUNTIL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                int count = 0;
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    if(count>=1) {
                        // For example, picking the third entry stores "3" and index 2. The next
                        // rebuild selects that same entry.
                        item.end_page = UNTIL.get(position);
                        selectedUNTIL = position;
                        calculatePrice();
                        reload();
                    }
                    count++;
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            if(item.all_pages) spinnerUNTIL.setEnabled(false);
            spinnerUNTIL.setSelection(selectedUNTIL);

        }else if(position==9){
            title.setText("Observaciones");

            // Only this row and row 10 use the value text. Observations are shown as stored, with
            // no control to edit them.
            value.setText(item.observations);
            spinnerNC.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);
            spinnerNUP.setVisibility(View.INVISIBLE);

        }else if(position==10){
            title.setText("Precio");

            // final_price is only read while validPrice is true. String.format uses the default
            // locale, so 0.3 shows as "0.30€" or "0,30€".
            if(item.validPrice)
                value.setText(String.format( "%.2f", Float.parseFloat(item.final_price)) + "€");
                else
                value.setText("Se le aplicará el precio estandar");
            spinnerNC.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            switch3.setVisibility(View.INVISIBLE);
            spinnerNUP.setVisibility(View.INVISIBLE);

        }
        return vi;
    }

    /**
     * The list then calls getView again for its rows. Every row is rebuilt from the item with new
     * listeners.
     */
    public void reload(){
        this.notifyDataSetChanged();
    }

    /**
     * Derives the total price from the item's options and the rules, and writes validPrice and,
     * when valid, final_price into the item.
     */
    public void calculatePrice(){
            // p ends as the price of the last matching rule. t is the total, which stays 0.0 when
            // there are no rules.
            Double p = 0.0, t = 0.0;
            Boolean correctRule = false;
        Log.d(TAG,"BK calculate");
        Log.d(TAG,"BK r "+rules.size());
            if (rules.size()>0) {
                for (int i = 0; i < rules.size(); i++) {
                    Log.d(TAG,"BK r ");
                    // All three options must match as text. For example, a rule with "color",
                    // "false" and "a4" fits a single-sided color job on a4.
                    if (rules.get(i).colorMode.equals(item.colormode) && rules.get(i).isDuplex.equals(item.duplex)) {
                        Log.d(TAG,"sizes " +rules.get(i).paperSize+" "+item.paper_size);
                        if (rules.get(i).paperSize.equals(item.paper_size)) {
                            p = Double.parseDouble(rules.get(i).price);
                            Log.d(TAG,"BK price "+p);
                            // Once any matching rule has a positive price this stays true, even if
                            // a later match sets p to zero.
                            if(p>0) correctRule = true;
                        }
                    }
                }
                // sheets (pages in range / pages per sheet, rounded up) * price per sheet * copies
                if (CopiPrint.PrintOptions.FILE == item.type) {
                    // For example, pages 3 to 7 with 2 per sheet give (7-3+1)/2 = 2.5. Adding 0.99
                    // gives 3.49, and the cast gives 3 sheets. At price 0.05 and 2 copies, t is
                    // about 0.30.
                    if (item.file != null) {
                        // A missing page count gives a total of 0 and forces the price invalid, so
                        // row 10 shows the standard-price text.
                        if (item.file.num_pages == null || item.file.num_pages.equals("null")) {
                            t = 0.0;
                            correctRule = false;
                        } else
                            t = (int) (((Double.parseDouble(item.end_page) - Double.parseDouble(item.start_page)) + 1) / Double.parseDouble(item.nup) + 0.99) * p * Double.parseDouble(item.copies);
                    }
                } else if (CopiPrint.PrintOptions.NOTE == item.type) {
                    if (item.note != null) {
                        if (item.note.num_pages == null || item.note.num_pages.equals("null")) {
                            t = 0.0;
                            correctRule = false;
                        } else
                            t = (int) (((Double.parseDouble(item.end_page) - Double.parseDouble(item.start_page)) + 1) / Double.parseDouble(item.nup) + 0.99) * p * Double.parseDouble(item.copies);
                    }
                }
            }
        // When no matching rule had a positive price, or the page range gives no sheets (a start
        // after the end), final_price keeps its old value and row 10 shows the standard-price text
        // instead.
        if (correctRule && t > 0) {
            // A price counts only when a positive rule matched and the total is above 0. For
            // example, a start page after the end page gives no sheets, so the price is invalid.
            item.validPrice = true;
        }else{
            item.validPrice = false;
        }
        // final_price is stored using Double's string form. Row 10 rounds it to two decimals when
        // shown.
        if(item.validPrice)
            item.final_price = ""+t;
            Log.d(TAG,"BK "+item.final_price);
    }

}

/*
 * Shows the note held in dash.note as a book, with its preview, title, authors, description,
 * categories, and one price line per shop and format. printBook and buyBook pass the format
 * "printed" or "published" to addBook. addBook checks the typed copy count and prices the order
 * from the favorite shop's entry for that format, or from the first listed shop when the favorite
 * is absent. It then adds the resulting CopiPrint to the cart and starts MainActivity with the
 * action "CART". The book's formats, categories and versions are JSON arrays, read both in
 * onCreate and in addBook.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class BookActivity extends AppCompatActivity {

//------------------------------------------------------------------------------
// JAVA ATTRIBUTES
//------------------------------------------------------------------------------
    private String TAG = "NewCopicloud";
    Dashboard dash;
    /**
     * The note taken from dash.note at creation; a later reassignment of dash.note does not change
     * it.
     */
    CopiNote book;
    /**
     * The copy count as typed, kept equal to the field by the TextWatcher; an empty string means
     * no count was given.
     */
    String copies;

//------------------------------------------------------------------------------
// JAVA METHODS
//------------------------------------------------------------------------------
// ANDROID METHODS************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        dash = Dashboard.getInstance(this);

        //TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        book = dash.note; //Note has a bookDetail

        //INFO
        try{
            // Every lookup below sits in one try block, so a missing or malformed value stops the
            // setup at that point and the later views keep their layout defaults.
            ImageView preview = (ImageView) findViewById(R.id.imagePreview);
            Bitmap image = dash.getPreview(book.id);
            if(image != null) {
                preview.setVisibility(View.VISIBLE);
                preview.setImageBitmap(image);
            }
            ((TextView) findViewById(R.id.titleBook)).setText(book.name);
            ((TextView) findViewById(R.id.authors)).setText(book.authors);
            ((TextView) findViewById(R.id.description)).setText(book.description);

            // Both buttons start disabled with the accent background. Each one is enabled only if
            // its format appears in book.formats: "published" enables buy and "printed" enables
            // print. Other format values are ignored.
            RelativeLayout buy = (RelativeLayout) findViewById(R.id.buyButton);
            RelativeLayout print = (RelativeLayout) findViewById(R.id.printButton);
            buy.setEnabled(false);
            buy.setBackgroundResource(R.drawable.back_button_accent);
            print.setEnabled(false);
            print.setBackgroundResource(R.drawable.back_button_accent);
            for(int i = 0; i< book.formats.length(); i++){
                if(book.formats.get(i).equals("published")){
                    buy.setEnabled(true);
                    buy.setBackgroundResource(R.drawable.back_button_primary);
                }
                else if(book.formats.get(i).equals("printed")){
                    print.setEnabled(true);
                    print.setBackgroundResource(R.drawable.back_button_primary);
                }
            }
            ListView categories = (ListView) findViewById(R.id.categoryList);
            ArrayList<String> categoriesL = new ArrayList<String>();
            for(int i = 0; i < book.categories.length(); i++){
                // getString turns each category entry into text for the list.
                categoriesL.add(book.categories.getString(i));
            }
            categories.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, categoriesL));

            //SHOPS
            ListView shops = (ListView) findViewById(R.id.shopList);
            ArrayList<String> shopsL = new ArrayList<String>();
            // Gives one line per shop in each version, in the form "(format) name - price€"; a
            // printed version with two shops gives two lines starting "(printed)". A version
            // missing format or shops throws and ends the setup here.
            for(int i = 0; i < book.versions.length(); i++){
                String format = book.versions.getJSONObject(i).getString("format");
                JSONArray formatShops = book.versions.getJSONObject(i).getJSONArray("shops");
                for(int j = 0; j < formatShops.length(); j++){
                    shopsL.add("(" + format + ") " + formatShops.getJSONObject(j).getString("name") + " - " + formatShops.getJSONObject(j).getString("price") + "€");
                }
            }
            shops.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, shopsL));

            //COPIES
            final EditText numCopies = (EditText) findViewById(R.id.numCopies);
            // Starts at 1, so a user who never edits the field orders one copy.
            copies = "1";
            numCopies.setText("1");
            numCopies.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the raw text; it is only parsed as a number in addBook.
                    if(numCopies.getText().toString().equals(""))
                        copies = "";
                    else
                        copies = numCopies.getText().toString();
                }
            });


        }
        catch(Exception e){
            Log.d(TAG, "Error al establecer el libro "+e);
        }


    }

    public void printBook(View view){
        Log.d(TAG, "PRINT");
        // Requests the printed format of the book.
        addBook("printed");
    }

    public void buyBook(View view){
        Log.d(TAG, "BUY");
        // Requests the published format of the book.
        addBook("published");
    }

    public void addBook(String format_selected){
        // The limit applies to the parsed count: 10 copies pass and 11 show the toast naming
        // maxBooks; the comparison below repeats the value 10 literally, so changing the limit
        // must touch both.
        final int maxBooks = 10;
        // An empty field stops here with a prompt, before parseInt is reached.
        if(copies.equals("")) {
            Toast.makeText(this, "Indica el número de copias", Toast.LENGTH_LONG).show();
            return;
        }
        if(Integer.parseInt(copies) <= 10) {
            //Actualiza campos del objeto cart
            CopiPrint print = new CopiPrint(CopiPrint.PrintOptions.NOTE, book);
            print.copies = copies;
            print.formatSelected = format_selected;
            try {
                // A failure anywhere in this block, including in the JSON reads, is only logged,
                // and the print is still added with whatever price was set before it.
                Center shop = dash.getFavoriteShop();
                for (int i = 0; i < book.versions.length(); i++) {
                    if (book.versions.getJSONObject(i).getString("format").equals(format_selected)) {
                        JSONArray formatShops = book.versions.getJSONObject(i).getJSONArray("shops");
                        boolean found = false;
                        for (int j = 0; j < formatShops.length(); j++) {
                            if (formatShops.getJSONObject(j).getString("id").equals(shop.id)) { //Si la favorita es
                                // The price is the unit price times copies: a price of "2.5" with
                                // copies "3" gives final_price "7.5".
                                print.final_price = String.valueOf(Double.parseDouble(formatShops.getJSONObject(j).getString("price")) * Integer.parseInt(print.copies));
                                print.validPrice = true;
                                found = true;
                            }
                        }
                        //Sin tienda favorita se usa el precio de la primera
                        if (!found && formatShops.length() > 0) {
                            // Falls back to the first listed shop when the favorite does not sell
                            // this format; with no shops at all, neither price field is set here.
                            print.final_price = String.valueOf(Double.parseDouble(formatShops.getJSONObject(0).getString("price")) * Integer.parseInt(print.copies));
                            print.validPrice = true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
            Log.d(TAG, "BOOKINFO " + print.type);
            Log.d(TAG, "BOOKINFO " + print.start_page);
            Log.d(TAG, "BOOKINFO " + print.duplex);
            Log.d(TAG, "BOOKINFO " + print.colormode);
            Log.d(TAG, "BOOKINFO " + print.nup);
            Log.d(TAG, "BOOKINFO " + print.paper_size);
            Log.d(TAG, "BOOKINFO " + print.type);
            Log.d(TAG, "BOOKINFO " + print.end_page);
            // The cart is updated before the navigation below.
            dash.addCart(print);
            //Vuelve a la main activity
            Intent startActivity = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes every activity above an existing MainActivity in its task, this
            // screen included, and hands the intent to it.
            startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Sets the action to "CART" for the receiving activity to read.
            startActivity.setAction("CART");

            startActivity(startActivity);
        }
        else {
            Toast.makeText(this, "No puedes solicitar mas de " + maxBooks + " libros a la vez", Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}

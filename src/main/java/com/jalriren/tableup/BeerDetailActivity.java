/*
 * Shows one beer's name, style, color, clarity, ABV, brewery location and description. The data
 * comes from a Beer object passed in the launching intent under the key "beer". All the work
 * happens once in onCreate, and the screen does not refresh afterwards.
 */
package com.jalriren.tableup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalriren.tableup.models.Beer;

public class BeerDetailActivity extends AppCompatActivity {

    private Context context;
    private Beer beer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beer_detail);

        context = this;
        Intent intent = getIntent();
        // The extra must be present and hold a Beer; otherwise beer is null and the first getter
        // call below throws.
        beer = (Beer)intent.getSerializableExtra("beer");

        TextView beerNameTextView = (TextView)findViewById(R.id.beerNameTextView);
        beerNameTextView.setText(beer.getName());

        TextView styleTextView = (TextView)findViewById(R.id.beerStyleTextView);
        TextView colorTextView = (TextView)findViewById(R.id.beerColorTextView);
        TextView clarityTextView = (TextView)findViewById(R.id.beerClarityTextView);
        TextView abvTextView = (TextView)findViewById(R.id.beerABVTextView);
        TextView originTextView = (TextView)findViewById(R.id.beerOriginTextView);
        TextView descTextView = (TextView)findViewById(R.id.beerDescriptionTextView);
        styleTextView.setText(beer.getStyle());
        colorTextView.setText(beer.getColor());
        clarityTextView.setText(beer.getClarity());
        // A trailing percent sign is appended, so a value of 5.2 shows as "5.2 %".
        abvTextView.setText(beer.getAbvInfo() + " %");
        originTextView.setText(beer.getBreweryLocation());
        descTextView.setText(beer.getDescription());
    }
}

/*
 * Shows a grid of data plans: onCreate fills an instance list with six hard-coded Plan entries,
 * which alternate between a 1GB/24 hrs/Rs 10 plan and a 500MB/12 hrs/Rs 5 plan, and sets a
 * PlanAdapter over that list on the layout's grid view.
 */
package in.cdot.wani.app.android;

import android.os.Bundle;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import in.cdot.wani.app.android.sangatech.R;

import java.util.ArrayList;
import java.util.List;

public class SelectPlan extends AppCompatActivity {
    List<Plan> plans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_plan);
        // Each new activity instance starts with an empty list, so the six entries are never added
        // twice to the same list.
        plans.add(new Plan("1GB","24 hrs","Rs 10","nbvdkjb"));
        plans.add(new Plan("500MB","12 hrs","Rs 5","nbvdkjb"));
        plans.add(new Plan("1GB","24 hrs","Rs 10","nbvdkjb"));
        plans.add(new Plan("500MB","12 hrs","Rs 5","nbvdkjb"));
        plans.add(new Plan("1GB","24 hrs","Rs 10","nbvdkjb"));
        plans.add(new Plan("500MB","12 hrs","Rs 5","nbvdkjb"));
        GridView gridView = findViewById(R.id.grid_view);
        PlanAdapter adapter = new PlanAdapter(this,plans);
        gridView.setAdapter(adapter);
    }

}

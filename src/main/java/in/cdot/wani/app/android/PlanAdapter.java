package in.cdot.wani.app.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.cdot.wani.app.android.sangatech.R;

import java.util.List;

/** Grid adapter of SelectPlan: one plan_item cell per plan. */
public class PlanAdapter extends BaseAdapter {

    Context context;
    List<Plan> plans;

    public PlanAdapter(Context context, List<Plan> plans) {
        this.context = context;
        this.plans = plans;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public Plan getItem(int position) {
        return plans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.plan_item, parent, false);
        Plan plan = plans.get(position);
        ((TextView) convertView.findViewById(R.id.plan_data)).setText(plan.getData());
        ((TextView) convertView.findViewById(R.id.plan_validity)).setText(plan.getValidity());
        ((TextView) convertView.findViewById(R.id.plan_price)).setText(plan.getPrice());
        return convertView;
    }
}

/*
 * Shows medals in a RecyclerView using the trophy_case_medal_item layout, one MedalViewHolder per
 * item. onBindViewHolder hands the medal at a position to the holder, which loads its image and a
 * count label. A tap on an item opens TrophyCaseFullViewActivity with that medal as the "medal"
 * extra. The constructor keeps the list it is given by reference, so changes to that list show
 * after a notify call.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.lanretro.joulebug.data.Medal;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;

import app.main.AppState;

public class MedalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<Medal> medals = new ArrayList<>();
    private Context context;

    public MedalListAdapter(ArrayList<Medal> medals, Context context)
    {
        this.context = context;
        this.medals = medals;
    }

    @Override
    public int getItemCount()
    {
        return medals.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        if (holder instanceof MedalViewHolder)
        {
            Medal m = medals.get(position);
            MedalViewHolder medalViewHolder = (MedalViewHolder)holder;
            medalViewHolder.bind(m);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.trophy_case_medal_item, parent, false);
        return new MedalViewHolder(v);
    }

    private class MedalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private DensityImageView medalImage;
        private TextView multiplierText;
        /**
         * The medal last bound to this holder; onClick sends this one, so it follows the holder as
         * it is recycled.
         */
        private Medal medal;
        public MedalViewHolder(View itemView)
        {
            super(itemView);
            medalImage = itemView.findViewById(R.id.tc_medal_image);
            multiplierText = itemView.findViewById(R.id.multiplier_text);
            // The holder itself handles taps on the whole item view, set once when the holder is
            // made.
            itemView.setOnClickListener(this);
        }

        public void bind(Medal m)
        {
            // The image is requested at the image view's layout width, with a medal placeholder.
            this.medalImage.setImageFromSizesWithOptions(m.imageSizes, R.drawable.content_medal, medalImage.getLayoutParams().width);
            // A count label shows only for medals earned more than once: with numberEarned 3 the
            // medal_multiplier format string is filled with 3. Otherwise the label is INVISIBLE
            // rather than GONE, so it still takes its space.
            if(m.numberEarned > 1 )
            {
                multiplierText.setVisibility(View.VISIBLE);
                String num = AppState.getString(R.string.medal_multiplier, context);
                multiplierText.setText(String.format(num, m.numberEarned));
            } else {
                multiplierText.setVisibility(View.INVISIBLE);
            }
            medal = m;
        }

        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(context, TrophyCaseFullViewActivity.class);
            intent.putExtra("medal", medal);
            context.startActivity(intent);
        }
    }
}

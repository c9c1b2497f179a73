/*
 * Lists one channel's programs. Each row shows a preview image, the name followed by a smaller
 * italic time, and a description, coloured by whether the program is archived, live or in the
 * future. Future programs get the placeholder image and are disabled, so the list delivers no
 * clicks for them. Rows are recycled through a ProgramHolder kept in each view's tag, and
 * updateData replaces the whole list.
 */
package net.evnemex.tvteam.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.evnemex.tvteam.R;
import net.evnemex.tvteam.models.Program;

public class ProgramListAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    private final Resources mResources;
    private final ImageLoader mImageLoader;

    /**
     * Empty until updateData, which stores the caller's list rather than a copy.
     */
    private List<Program> mPrograms;

    public ProgramListAdapter(Context context, ImageLoader imageLoader) {
        mLayoutInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mImageLoader = imageLoader;
        mPrograms = new ArrayList<Program>();
    }

    public void updateData(List<Program> programs) {
        mPrograms = programs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPrograms.size();
    }

    @Override
    public Program getItem(int position) {
        return mPrograms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        Program program = getItem(position);
        // Only programs that are not in the future can be clicked.
        return !program.isFuture();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProgramHolder programHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.listitem_program, parent, false);
            programHolder = new ProgramHolder(convertView);
            convertView.setTag(programHolder);
        } else {
            programHolder = (ProgramHolder) convertView.getTag();
        }

        Program program = getItem(position);
        programHolder.setProgram(position, program);

        return convertView;
    }

    public class ProgramHolder {

        private final ImageView thumbView;
        private final TextView nameView;
        private final TextView descriptionView;

        public ProgramHolder(View rootView) {
            thumbView = (ImageView) rootView.findViewById(R.id.thumb);
            nameView = (TextView) rootView.findViewById(R.id.name);
            descriptionView = (TextView) rootView.findViewById(R.id.description);
        }

        public void setProgram(int position, Program program) {
            String previewUrl = program.getPreviewUrl();
            // A program with no preview URL, or one still in the future, gets the placeholder;
            // setting the placeholder also clears any image a recycled view still showed.
            if (!TextUtils.isEmpty(previewUrl) && !program.isFuture()) {
                mImageLoader.displayImage(previewUrl, thumbView);
            } else {
                thumbView.setImageResource(R.drawable.no_preview);
            }

            String programName = program.getName();
            String programTime = program.getTime();

            // Two spaces separate name and time. The spans below start at the end of the name, so
            // they cover both the spaces and the time.
            String title = programName + "  " + programTime;

            // out span object which styles all time spans
            SpannableString styledText = new SpannableString(title);

            int start = programName.length();
            // Example: name "News" and time "20:00" give "News  20:00", of length 11, so both
            // spans run from 4 to 11.
            int end = title.length();

            styledText.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
            // The time part is drawn at 0.8 times the normal text size.
            styledText.setSpan(new RelativeSizeSpan(0.8f), start, end, 0);

            nameView.setText(styledText);

            int textColor;
            // The archive check comes first, so a program that reports both archive and live gets
            // the normal colour. The last branch covers programs in none of the three states.
            if (program.isArchive()) {
                textColor = mResources.getColor(R.color.listitem_text_color);
            } else if (program.isLive()) {
                textColor = mResources.getColor(R.color.live);
            } else if (program.isFuture()) {
                textColor = mResources.getColor(R.color.bg_gray);
            } else {
                textColor = mResources.getColor(R.color.listitem_text_color);
            }

            nameView.setTextColor(textColor);

            String programDescription = program.getDescription();
            descriptionView.setText(programDescription);

            // Future and archive descriptions take the name's colour. Other rows get the list's
            // text colour back, whatever colour the recycled view had.
            if (program.isFuture() || program.isArchive()) {
                descriptionView.setTextColor(textColor);
            } else {
                descriptionView.setTextColor(mResources.getColor(R.color.listitem_text_color));
            }

        }

    }
}

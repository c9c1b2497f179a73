/*
 * Shows one channel's program list in single-pane layouts. newIntent puts the channel id in an
 * extra, and onCreate passes it to a ProgramListFragment that it places in the detail container.
 * Choosing a program turns its date string into milliseconds and opens StreamActivity with the
 * channel id, that time and the program's position.
 */
package net.evnemex.tvteam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.evnemex.tvteam.fragments.ProgramListFragment;
import net.evnemex.tvteam.models.Program;

public class ProgramListActivity extends BaseActivity implements ProgramListFragment.Callbacks {
    private static final String ARG_CHANNEL_ID = "channel_id";

    public static Intent newIntent(Context context, String channelId) {
        Intent intent = new Intent(context, ProgramListActivity.class);
        intent.putExtra(ARG_CHANNEL_ID, channelId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            String channelId = getIntent().getStringExtra(ARG_CHANNEL_ID);
            ProgramListFragment fragment = ProgramListFragment.newInstance(channelId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.channel_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onProgramSelected(String channelId, Program program, int position) {
        // A date such as "05.03.2015" parses to midnight of 5 March in the default time zone; if
        // parsing fails, the error is only logged and no stream opens.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        try {
            long date = df.parse(program.getDate()).getTime();
            Intent intent = StreamActivity.newIntent(this, channelId, date, position);
            startActivity(intent);
        } catch (ParseException e) {
            Log.e(ProgramListActivity.class.getCanonicalName(), e.getLocalizedMessage());
        }
    }
}

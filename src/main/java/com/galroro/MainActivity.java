/*
 * Runs the login screen. onCreate inflates the login layout, adds the channel-list layout next to
 * the title, wires both lists, and starts the device library with values from Utils.getActMeta
 * before asking it to activate. The library reports back through the OnExActListener callbacks
 * from its own threads, so each callback posts its work to the UI thread. A successful activation
 * starts the channel scan, and the scan's callback fills the kind list and replays the last kind
 * and channel. A failure that needs payment opens the pay dialog, and a card paid there leads to a
 * new activation. showKind and chooseChannel share shownKind and shownChannels and record the
 * selection in the AppMain statics.
 */
package com.galroro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galroro.databinding.LoginUiBinding;
import com.galroro.databinding.ScrollTextBinding;
import com.rendara.utils.AppAdapter;
import com.rendara.utils.Utils;
import com.rendara.utils.VAL;
import com.selvarel.ExActCls;
import com.selvarel.datas.Kind;
import com.selvarel.interfaces.OnExActListener;
import com.utils.AppMain;
import com.utils.AppPreferences;
import com.utils.CardInputDialog;
import com.utils.Channel;
import com.utils.ChannelAdapter;
import com.utils.DownloadUpdateDialog;
import com.utils.ExitDialog;
import com.utils.KindListAdapter;
import com.utils.MListView;
import com.views.PayDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 主界面: the login screen with the video view, the channel lists and the recharge, update and
 * exit dialogs.
 */
public class MainActivity extends Activity implements OnExActListener {
    /**
     * The device library session. It is created in onCreate and released in onDestroy, and the
     * callbacks below use it.
     */
    public ExActCls acter;
    private LoginUiBinding binding;
    private MListView kindList;
    private MListView chalList;
    private ChannelAdapter chalAdapter;
    /**
     * Channels of the kind shown in chalList. chooseChannel indexes into this list, so showKind
     * must have set it first.
     */
    private ArrayList<Channel> shownChannels;
    /**
     * Index in AppMain.kindKeys of the shown kind. chooseChannel also reads it to tell whether the
     * decoder kind is shown.
     */
    private int shownKind;
    /**
     * Kept so that showPay does not open a second dialog while one is showing, and so that onAct
     * can dismiss it after a successful activation.
     */
    private PayDialog payDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.login_ui);
        // If the package lookup fails, the exception is swallowed and the title keeps its layout
        // text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            binding.titleText.setText(getString(R.string.ver_tips, version));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // chal_list is inflated into the title's parent, so the kind and channel lists share the
        // title's container. The two findViewById calls below only work after this inflate.
        getLayoutInflater().inflate(R.layout.chal_list, (ViewGroup) binding.titleText.getParent());
        kindList = findViewById(R.id.kind_list);
        chalList = findViewById(R.id.chal_list);
        kindList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showKind(position);
            }
        });
        chalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseChannel(position);
            }
        });

        acter = new ExActCls();
        acter.init(this, Utils.getActMeta(this, "host"), Utils.getActMeta(this, "app_id"),
                Utils.getActMeta(this, "app_key"), getPackageName(), Utils.getActMeta(this, "conf_name"),
                Utils.getActMeta(this, "provider"), Utils.getActMeta(this, "net_gate"), true, VAL.TYPE_DEV_OEM);
        // The listener is set after init and before actDev(false), so the first activation result
        // reaches onAct.
        acter.setOnActListener(this);
        acter.actDev(false);
    }

    @Override
    protected void onDestroy() {
        binding.videoView.stopPlayback();
        acter.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The exit dialog's result listener finishes the activity without checking the
            // boolean. Returning true consumes the back key.
            ExitDialog dialog = new ExitDialog(this, R.style.DialogTheme);
            dialog.setOnResultListener(new ExitDialog.ResultListener() {
                @Override
                public void onResult(boolean b) {
                    finish();
                }
            });
            dialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the channels of kind i; the pay kind opens the recharge dialog instead.
     */
    private void showKind(int i) {
        Kind kind = AppMain.kindKeys.get(i);
        // The pay kind is found by its string name, not by its position. Choosing it opens the
        // recharge dialog and leaves the shown kind and list unchanged.
        if (getString(R.string.pay_kind).equals(kind.getName())) {
            showPay();
            return;
        }
        AppMain.selKindIndex = shownKind = i;
        shownChannels = AppMain.kindVals.get(kind.getName());
        chalAdapter = new ChannelAdapter(shownChannels);
        // The current channel stays highlighted when its kind is shown again. With no current
        // channel, no row is marked.
        if (AppMain.curChal != null) {
            chalAdapter.setSelectedId(AppMain.curChal.getChannelId());
        }
        chalList.setAdapter(chalAdapter);
    }

    /**
     * Plays channel i of the shown kind and saves it as the current one; in the decoder kind the
     * two entries choose the hardware or the software decoder.
     */
    private void chooseChannel(int i) {
        Channel ch = shownChannels.get(i);
        String kindName = AppMain.kindKeys.get(shownKind).getName();
        // In the decoder kind the rows are settings, not channels. The row whose id equals hw_dec
        // turns MediaCodec use on, and any other row turns it off. Nothing plays and nothing is
        // saved.
        if (getString(R.string.decoder).equals(kindName)) {
            AppPreferences.getInstance().setUsingMediaCodec(getString(R.string.hw_dec).equals(ch.getChannelId()));
            return;
        }
        AppMain.curChal = ch;
        // curChalIndex and selChalIndex get the same index, and kindIndex gets shownKind, so that
        // onChalList can replay this choice later.
        AppMain.curChalIndex = AppMain.selChalIndex = i;
        AppMain.kindIndex = shownKind;
        // The kind name and channel id go to the preference store; these saved values are what
        // bring the same channel back after a restart.
        AppAdapter.getInstance(this).saveStr(AppMain.CURKIND, kindName);
        AppAdapter.getInstance(this).saveStr(AppMain.CURCHAL, ch.getChannelId());
        chalAdapter.setSelectedId(ch.getChannelId());
        chalAdapter.notifyDataSetChanged();
        // The channel's group field holds the stream URL that the video view plays.
        binding.videoView.setVideoPath(ch.getGroup());
        binding.videoView.start();
    }

    private void showPay() {
        if (payDialog != null && payDialog.isShowing()) {
            return;
        }
        payDialog = new PayDialog(this, R.style.DialogTheme, true);
        payDialog.setOnResultListener(new PayDialog.ResultListener() {
            @Override
            public void onResult(boolean result) {
                // The pay dialog's result is not checked, so any result opens the card input
                // dialog.
                CardInputDialog cardDialog = new CardInputDialog(MainActivity.this, R.style.DialogTheme);
                cardDialog.setOnResultListener(new CardInputDialog.OnResultListener() {
                    @Override
                    public void onResult(String id, String ps, boolean isSubmit) {
                        // A cancel does nothing. If either field is empty, the title shows
                        // pay_fail and no request is sent. Only two filled fields reach acter.pay,
                        // and its answer returns through onPay.
                        if (!isSubmit) {
                            return;
                        }
                        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(ps)) {
                            binding.titleText.setText(R.string.pay_fail);
                        } else {
                            acter.pay(id, ps);
                        }
                    }
                });
                cardDialog.show();
            }
        });
        payDialog.show();
    }

    @Override
    public void onAct(final boolean actOK, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // msg becomes the title whether activation succeeded or failed. On success the pay
                // dialog closes and the channel scan starts. On failure the pay dialog opens only
                // if the library reports that payment is needed.
                binding.titleText.setText(msg);
                if (actOK) {
                    if (payDialog != null) {
                        payDialog.dismiss();
                    }
                    acter.scanChalList();
                } else if (acter.isNeedPay()) {
                    showPay();
                }
            }
        });
    }

    @Override
    public void onPay(final boolean payOK, String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (payOK) {
                    // A paid card starts a new activation with true. Its result arrives in onAct
                    // again. On success the message is not shown.
                    acter.actDev(true);
                } else {
                    binding.titleText.setText(R.string.pay_fail);
                }
            }
        });
    }

    @Override
    public void onChalList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With one kind or none, the lists are left as they are.
                if (AppMain.kindKeys == null || AppMain.kindKeys.size() <= 1) {
                    return;
                }
                kindList.setAdapter(new KindListAdapter());
                showKind(AppMain.kindIndex);
                // The restored channel index is checked against the newly shown list, because it
                // can be past the list's end.
                if (AppMain.curChalIndex < shownChannels.size()) {
                    chooseChannel(AppMain.curChalIndex);
                }
            }
        });
    }

    @Override
    public void onInfo(final SparseArray<String> info, SparseIntArray noticeTimes) {
        // The text is built on the caller's thread before posting. It is every notice joined by
        // four spaces, and trim drops the trailing spaces. For example, notices "A" and "B" give
        // "A    B".
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < info.size(); i++) {
            sb.append(info.valueAt(i)).append("    ");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scroll text stub is inflated only on the first notice. Later notices reuse
                // its binding.
                if (!binding.viewStub.isInflated()) {
                    binding.viewStub.getViewStub().inflate();
                }
                ((ScrollTextBinding) binding.viewStub.getBinding()).scrollText.setText(sb.toString().trim());
            }
        });
    }

    @Override
    public void onImg(SparseArray<String> img) {
    }

    @Override
    public void onUpdate(final File updateFile, String md5) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the downloaded file is passed to the dialog. The md5 argument is not used
                // here.
                DownloadUpdateDialog dialog = new DownloadUpdateDialog(MainActivity.this, R.style.DialogTheme, null);
                dialog.setApkFile(updateFile);
                dialog.show();
            }
        });
    }
}

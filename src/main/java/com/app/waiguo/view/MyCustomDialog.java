/*
 * Records, plays and uploads a voice introduction. The recorder and mPlayer fields double as
 * state: a non-null recorder means a recording is running, and a non-null mPlayer means playback.
 * isRecorded marks that recordPatch holds a new clip. Stopping a recording always uploads the
 * file, signed with the token and a time-based MD5, and a successful answer hands the URL to the
 * listener and closes the dialog. onStop releases whatever recorder or player is still held.
 */
package com.app.waiguo.view;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/**
 * Records a voice introduction (tap record_player to start, tap again to stop), uploads it and
 * hands the uploaded file's URL to the listener. record_play plays the new recording, or the
 * current introduction when nothing was recorded yet.
 */
public class MyCustomDialog extends Dialog implements View.OnClickListener {

	public interface OnCustomDialogListener {
		void back(String url);
	}

	private Context context;
	private OnCustomDialogListener listener;
	private String voice;
	/**
	 * One fixed file on external storage; each new recording deletes and rewrites it.
	 */
	private String recordPatch = Util.getSDPath() + "/voice_intro.amr";
	private MediaRecorder recorder;
	private MediaPlayer mPlayer;
	/**
	 * Set once a recording has been stopped and never cleared, so from then on playback prefers
	 * the new clip over voice.
	 */
	private boolean isRecorded;
	private ImageView record_player;
	private ImageView record_play;
	private TextView record_hint;
	private View uploading_record;

	public MyCustomDialog(Context context, OnCustomDialogListener listener, String voice) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.voice = voice;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		record_player = (ImageView) findViewById(R.id.record_player);
		record_play = (ImageView) findViewById(R.id.record_play);
		record_hint = (TextView) findViewById(R.id.record_hint);
		uploading_record = findViewById(R.id.uploading_record);
		record_player.setOnClickListener(this);
		record_play.setOnClickListener(this);
		record_hint.setText(TextUtils.isEmpty(voice) ? R.string.no_record : R.string.have_record);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_player:
			// One button toggles: with no recorder a recording starts, otherwise the running one
			// is stopped and its file uploaded at once.
			if (recorder == null) {
				startRecord();
			} else {
				stopRecord();
				uploadFile(new File(recordPatch));
			}
			break;
		case R.id.record_play:
			// A tap while playing stops playback; otherwise the new recording wins over the
			// existing introduction, and with neither a toast reports no recording.
			if (mPlayer != null) {
				stopPlay();
			} else if (isRecorded) {
				startPlay(recordPatch);
			} else if (!TextUtils.isEmpty(voice)) {
				startPlay(voice);
			} else {
				Util.showToast(context, context.getString(R.string.no_record));
			}
			break;
		}
	}

	private void startRecord() {
		// Stopping playback first keeps the player and the recorder from running together.
		stopPlay();
		File file = new File(recordPatch);
		// The earlier clip is removed before the recorder reuses the same path.
		if (file.exists()) {
			file.delete();
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// AMR narrowband for both the container and the encoder, matching the .amr file name.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recordPatch);
		// The recorder stops itself after 60000 ms, one minute, but the button still needs its
		// second tap to stop and upload.
		recorder.setMaxDuration(60000);
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		record_player.setImageResource(R.drawable.record_stop_icon);
		record_hint.setText(R.string.click_finish);
	}

	private void stopRecord() {
		try {
			// MediaRecorder.stop throws when no valid audio was captured, for example a stop right
			// after start; the error is logged and release still runs.
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		recorder.release();
		// Nulling the field sends the next tap back to the start branch.
		recorder = null;
		isRecorded = true;
		record_player.setImageResource(R.drawable.record_icon);
		record_hint.setText(R.string.have_record);
	}

	private void startPlay(String path) {
		try {
			// A new player is built per play; completion and any failure both go through stopPlay,
			// which releases it and resets the icon.
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
			record_play.setImageResource(R.drawable.playing_now);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
				}
			});
		} catch (Exception e) {
			// A failed data source or prepare releases the partly built player, so the next tap
			// starts from a null mPlayer.
			stopPlay();
		}
	}

	private void stopPlay() {
		if (mPlayer != null) {
			try {
				// stop can throw in some player states, such as after a failed prepare; the error
				// is ignored so release still runs.
				mPlayer.stop();
			} catch (Exception e) {
			}
			mPlayer.release();
			mPlayer = null;
		}
		// The icon resets even when nothing was playing, so stopPlay can be called in any state.
		record_play.setImageResource(R.drawable.record_play_icon);
	}

	private void uploadFile(File file) {
		uploading_record.setVisibility(View.VISIBLE);
		// The record button stays disabled until the request ends on either path, so no second
		// recording can start meanwhile.
		record_player.setEnabled(false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", WaiGuoApplication.token);
		params.addBodyParameter("file", file);
		String secretKey = MD5Util.MD5("SIGN_SECRET_PLACEHOLDER");
		String callTime = MD5Util.currentTime();
		params.addBodyParameter("callTime", callTime);
		// The signature is the MD5 of callTime, token and the hashed key, each followed by a bar.
		String sign = MD5Util.MD5(callTime + "|" + WaiGuoApplication.token + "|" + secretKey + "|");
		params.addBodyParameter("sign", sign);

		// 10000 ms is the connection timeout for this request.
		HttpUtils http = new HttpUtils(10000);
		http.send(HttpRequest.HttpMethod.POST, "https://api.langapp.example/image/upload", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						uploading_record.setVisibility(View.GONE);
						record_player.setEnabled(true);
						// Only errorCode 0 counts as success; any other code shows the same toast
						// as a network failure, and the dialog stays open.
						BaseResponse uploadResponse = new Gson().fromJson(responseInfo.result, BaseResponse.class);
						if (uploadResponse.getErrorCode() == 0) {
							listener.back(uploadResponse.getResult().getUrl());
							dismiss();
						} else {
							Util.showToast(context, context.getString(R.string.image_failure));
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						uploading_record.setVisibility(View.GONE);
						record_player.setEnabled(true);
						Util.showToast(context, context.getString(R.string.image_failure));
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A recording still running when the dialog stops is released without being stopped or
		// uploaded.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		stopPlay();
	}
}

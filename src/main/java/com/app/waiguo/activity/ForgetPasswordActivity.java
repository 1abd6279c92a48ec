/*
 * Verifies an email address with a mailed code. The get-code button posts the address to the mail
 * endpoint and starts a 60-second countdown through a Handler; the next button posts address and
 * code to the check endpoint. Both requests share onResponse, which branches on requestType, and
 * onErrorResponse. On success the screen either opens ResetPasswordActivity or, when the button
 * text equals the select_language_save string, returns the email to its caller with result code
 * 100.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.util.Util;
import com.app.waiguo.view.ClearEditText;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends BaseActivity implements
		OnClickListener, Listener<String>, ErrorListener {

	private TextView titleTextView,code_hint,code_error_hint;
	private ClearEditText editText_email;
	private EditText editText_code;
	private Button next_button,get_code;
	private Context context;
	private String mEmail,mCode;
	/**
	 * requestType selects the onResponse branch (1 check code, 2 send mail); countDown is the
	 * seconds left before a new code may be requested, 0 when idle.
	 */
	private int requestType,countDown;
	/**
	 * isPasue keeps the countdown from ticking while the activity is paused; change together with
	 * an email extra locks the email field to that address.
	 */
	private boolean isPasue,change,hasExtra;
	private String button_text;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
		context = this;
		initView();
	
	}

	private void initView() {
		titleTextView = (TextView) findViewById(R.id.title);
		editText_email = (ClearEditText) findViewById(R.id.editText_email);
		editText_code = (EditText) findViewById(R.id.editText_password);
		code_hint = (TextView) findViewById(R.id.code_hint);
		code_error_hint = (TextView) findViewById(R.id.code_error_hint);
		next_button = (Button) findViewById(R.id.next_button);
		get_code = (Button) findViewById(R.id.get_code);

		editText_email.requestFocus();
		next_button.setOnClickListener(this);
		get_code.setOnClickListener(this);
		editText_code.addTextChangedListener(codeWatcher);
		Intent intent = getIntent();
		// Extras are optional; without a title the screen keeps its layout title and button text,
		// and button_text stays null, so the select_language_save comparisons fail and the
		// reset-password path is used.
		if(intent.hasExtra("title")){
			hasExtra = true;
			String email = intent.getStringExtra("email");
			String title = intent.getStringExtra("title");
			button_text = intent.getStringExtra("button_text");
			titleTextView.setText(title);
			if(!TextUtils.isEmpty(button_text)){
				next_button.setText(button_text);
			}
			change = intent.getBooleanExtra("change", false);
			if(change&&!TextUtils.isEmpty(email)){
				editText_email.setText(email);
				editText_email.setEnabled(false);
				editText_email.setClearIconVisible(false);
			}
		}
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		isPasue = false;
		// A tick that arrived while paused was dropped without being rescheduled, so the countdown
		// is restarted here if time remains and no tick is already queued.
		if (countDown > 0 && !handler.hasMessages(0)) {
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		isPasue = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.get_code:
			// Taps during a running countdown are ignored, so only one code is requested per 60
			// seconds.
			if(countDown<=0){
				final String mail = editText_email.getText().toString().trim();
				if (TextUtils.isEmpty(mail)) {
					Util.showToast(context, getString(R.string.email_null_hint));
					return;
				}
				if (!Util.isEmail(mail)) {
					Util.showToast(context,
							getString(R.string.register_name_hint));
					return;
				}
				requestType = 2;
				RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
				// The lambda resets requestType before dispatching so the response lands in the
				// send-mail branch even if a check request changed the field meanwhile.
				StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://api.langapp.example/sendMail",
						response -> { requestType = 2; onResponse(response); },this){

					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("email", mail);
						// Only when the button carries the select_language_save text is the
						// session token sent with the address.
						if (TextUtils.equals(button_text, getString(R.string.select_language_save))) {
							map.put("token", WaiGuoApplication.token);
						}
						return map;
					}};
					mQueue.add(stringRequest);
			}
			
			break;
		case R.id.next_button:

			 final String email = editText_email.getText().toString().trim();
			 final String code = editText_code.getText().toString().trim();
			 // Code is checked before email, so an empty code shows the inline hint even when the
			 // address is also empty.
			 if(TextUtils.isEmpty(code)){
					code_error_hint.setText(R.string.code_null_hint);
					code_error_hint.setVisibility(View.VISIBLE);
					return;
				}
			  if (TextUtils.isEmpty(email)) {
				Util.showToast(context, getString(R.string.email_null_hint));
				return;
			}
			 if (!Util.isEmail(email)) {
					Util.showToast(context,
							getString(R.string.register_name_hint));
					return;
				}
			 // Kept in fields because the code box is cleared below and onResponse needs both
			 // values for the next screen.
			 mEmail = email;
			 mCode = code;
			 code_error_hint.setVisibility(View.GONE);
			 editText_code.setText("");
			 requestType = 1;
			 RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			 StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://api.langapp.example/checkCode", response -> { requestType = 1; onResponse(response); }, this){

					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("email", email);
						map.put("code", code);
						return map;
					}
			 };
			 mQueue.add(stringRequest);
			break;
	
		default:
			break;
		}
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		// Both endpoints are parsed as BaseResponse; only getErrorCode is read.
		BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
	 
		switch (requestType) {
		case 1:
			if (baseResponse.getErrorCode() == 0) {
				if (!TextUtils.equals(button_text,
						getString(R.string.select_language_save))) {
					Intent intent = new Intent(this,ResetPasswordActivity.class);
					intent.putExtra("email", mEmail);
					intent.putExtra("code", mCode);
					intent.putExtra("change", change);
					startActivityForResult(intent, 0);
					finish();
				} else {
					// Returns the verified address to the caller under the key text with result
					// code 100.
					Intent data = new Intent();
					data.putExtra("text", mEmail);
					setResult(100, data);
					finish();
				}

			} else {
				code_error_hint.setText(R.string.code_erro);
				code_error_hint.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (baseResponse.getErrorCode() == 0) {
				
				code_hint.setVisibility(View.VISIBLE);
				// Starts at 60 and shows the sent string with the seconds, for example sent (60s);
				// the background changes until the handler restores it at zero.
				countDown = 60;
				get_code.setText(getString(R.string.sent)+" ("+String.valueOf(countDown)+"s"+")");
				get_code.setBackgroundColor(Color.parseColor("#C9C9C9"));
				handler.sendEmptyMessageDelayed(0, 1000);
			} else if (baseResponse.getErrorCode() == -2) {
				Util.showToast(context, getString(R.string.email_unregister));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Covers both requests; the countdown does not start when sending fails.
		Util.showToast(context, getString(R.string.loading_fail));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 100 from a started screen is passed on to this screen's caller and this
		// screen closes.
		if(resultCode==100){
			setResult(100);
			finish();
		}
	}
	
	// Counts down once per second while the activity is in the foreground
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// While paused the tick is consumed without decrementing or rescheduling; onResume
			// restarts it. Example: paused at 45, resumed, the next tick shows 44.
			if(!isPasue){
				countDown--;
				if(countDown>0){
					get_code.setText(getString(R.string.sent)+" ("+String.valueOf(countDown)+"s"+")");
					handler.sendEmptyMessageDelayed(0, 1000);
				}else{
					// At zero the button shows the afresh_code text and countDown is 0, so
					// get_code accepts taps again.
					get_code.setText(R.string.afresh_code);
					get_code.setBackgroundColor(Color.parseColor("#F36E6F"));
				}
			}
		}
	};
	
	
	TextWatcher codeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

}

/*
 * Shows either a disclaimer as plain text or the terms of service as HTML in a full-screen dialog,
 * chosen by documentType. The type is set on a fresh instance by newInstance, survives recreation
 * through the saved-state bundle, and is read in onCreateView to pick the visible view and the
 * text loaded into it. A close area dismisses the dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;

public class TermsOfUseFragment extends RootFragment
{
	/**
	 * EULA is the default, so a fragment created without newInstance shows the terms of service.
	 */
	private DocumentType documentType = DocumentType.EULA;

	@BindView(R.id.eula_webview_text) WebView eula_webview_text;
	@BindView(R.id.eula_text) TextView eula_text;
	@BindView(R.id.close_section) RelativeLayout close_section;
	@BindView(R.id.toolbar_overlay_title) TextView toolbar_overlay_title;

	public enum DocumentType
	{
		EULA,
		DISCLAIMER,
		UNKNOWN
	}

	private void setDocumentType(DocumentType documentType)
	{
		this.documentType = documentType;
	}

	/**
	 * Builds a new fragment; the instance this is called on contributes nothing. The type is held
	 * in a plain field, which onSaveInstanceState keeps for a fragment recreated by the system.
	 */
	public TermsOfUseFragment newInstance(DocumentType documentType)
	{
		TermsOfUseFragment fragment = new TermsOfUseFragment();
		fragment.setDocumentType(documentType);

		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomTheme);

		return(fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The key "documentType" must match the one written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			this.documentType = (DocumentType) savedInstanceState.getSerializable("documentType");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("documentType", this.documentType);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the window title bar; the layout supplies its own title view, set in
		// onCreateView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return(dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_termsofuse, container, false);
		ButterKnife.bind(this, view);

		// Both views start hidden so that exactly one is made visible below.
		eula_text.setVisibility(View.GONE);
		eula_webview_text.setVisibility(View.GONE);

		// Only DISCLAIMER takes this branch; EULA and UNKNOWN both load the terms of service HTML.
		if (this.documentType == DocumentType.DISCLAIMER)
		{
			eula_text.setVisibility(View.VISIBLE);
			toolbar_overlay_title.setText(R.string.poi_disclamer);
			eula_text.setText(Utils.readDisclaimerText(view.getContext()));
		}
		else
		{
			eula_webview_text.setVisibility(View.VISIBLE);
			toolbar_overlay_title.setText(R.string.terms_of_service);
			eula_webview_text.loadDataWithBaseURL("file:///android_res/", Utils.readTermsOfServiceHtml(view.getContext(), false), "text/html", "UTF-8", "");
		}

		// Tapping the close area dismisses this fragment, which also runs the listener forwarded
		// by RootFragment's onDismiss.
		close_section.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

		return(view);
	}
}

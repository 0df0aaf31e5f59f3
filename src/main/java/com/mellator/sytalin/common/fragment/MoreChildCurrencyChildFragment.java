/*
 * A two-sided currency converter page: it shows each chosen currency's code, description and
 * symbol and keeps the two amount fields converted into each other. convertRates fetches both
 * direction rates with two chained SDK calls for one unit, and only then recomputes an amount. A
 * text watcher on whichever field has focus starts a ConvertAmountTask that writes amount times
 * rate into the other field. Tapping a header opens a chooser over one shared adapter, and
 * selectingMyCurrency tells the adapter's click listener which side to replace. setCurrencies,
 * through newInstance, must run before onCreateView, or the page shows no data and its headers do
 * nothing.
 */
package com.mellator.sytalin.common.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.adapters.CurrencyAdapter;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Currency;
import com.sytalin.sdk.Sytalin;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MoreChildCurrencyChildFragment extends RootFragment {

    @BindView(R.id.currency_image)
    ImageView currency_image;

    @BindView(R.id.my_currency)
    LinearLayout my_currency;
    @BindView(R.id.my_currency_symbol)
    ImageView my_currency_symbol;
    @BindView(R.id.my_currency_title)
    TextView my_currency_title;
    @BindView(R.id.my_currency_title2)
    TextView my_currency_title2;
    @BindView(R.id.my_currency_value)
    EditText my_currency_value;

    @BindView(R.id.desitination_currency)
    LinearLayout desitination_currency;
    @BindView(R.id.desitination_currency_symbol)
    ImageView desitination_currency_symbol;
    @BindView(R.id.desitination_currency_title)
    TextView desitination_currency_title;
    @BindView(R.id.desitination_currency_title2)
    TextView desitination_currency_title2;
    @BindView(R.id.desitination_currency_value)
    EditText desitination_currency_value;

    private CurrencyAdapter currencyAdapter = null;
    private final ArrayList<Currency> currencyList = new ArrayList<>();

    /**
     * Which side the next chooser pick replaces. Header clicks set it; the adapter listener reads
     * it, and so does convertRates, to decide which field to recompute.
     */
    private boolean selectingMyCurrency = true;

    ChooseCurrencyFragment currencyChooser = null;

    private Currency[] currencies;
    private Currency myCurrency;
    private Currency destinationCurrency;

    /**
     * Amount of destinationCurrency per one unit of myCurrency; the reverse rate is kept
     * separately rather than as the reciprocal. Both stay 0 until the first convertRates succeeds,
     * so a conversion run before then writes "0".
     */
    private double myToDestinationRate;
    private double destinationToMyRate;

    /**
     * An instance method, so callers build a throwaway instance to call it; only the returned
     * fragment carries the currencies.
     */
    public MoreChildCurrencyChildFragment newInstance(Currency[] currencies, Currency myCurrency, Currency destinationCurrency) {
        MoreChildCurrencyChildFragment inst = new MoreChildCurrencyChildFragment();
        inst.setCurrencies(currencies, myCurrency, destinationCurrency);
        return inst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_currency_child, container, false);
        ButterKnife.bind(this, view);

        Utils.toGrayScaleByConfig(view.getContext(), currency_image);

        my_currency.setOnClickListener(currencyClickListener);

        desitination_currency.setOnClickListener(currencyClickListener);

        // Without both currencies no adapter or watchers are set up, and the header clicks return
        // early because currencyAdapter stays null.
        if (myCurrency == null || destinationCurrency == null) return view;

        populateCurrencies(currencies);
        updateCurrencyViews(true);

        // Only the focused field keeps a watcher, so text that a ConvertAmountTask writes into the
        // other field does not start a conversion back the other way.
        my_currency_value.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                my_currency_value.addTextChangedListener(myValueWatcher);
                desitination_currency_value.removeTextChangedListener(destinationValueWatcher);
            }
        });

        desitination_currency_value.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                desitination_currency_value.addTextChangedListener(destinationValueWatcher);
                my_currency_value.removeTextChangedListener(myValueWatcher);
            }
        });

        return view;
    }

    public void setCurrencies(Currency[] currencies, Currency myCurrency, Currency destinationCurrency) {
        this.currencies = currencies;
        this.myCurrency = myCurrency;
        this.destinationCurrency = destinationCurrency;
    }

    /**
     * One listener serves both headers, and the view id picks the side. Nothing opens until
     * populateCurrencies has built the adapter.
     */
    private View.OnClickListener currencyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.my_currency) {

                if (currencyAdapter == null) return;

                selectingMyCurrency = true;

                // The chooser is kept in a field so the adapter's item listener can dismiss it
                // after a pick.
                currencyChooser = new ChooseCurrencyFragment().newInstance(currencyAdapter);
                currencyChooser.show(getActivity().getSupportFragmentManager(), currencyChooser.getTag());

            } else if (v.getId() == R.id.desitination_currency) {

                if (currencyAdapter == null) return;

                selectingMyCurrency = false;

                currencyChooser = new ChooseCurrencyFragment().newInstance(currencyAdapter);
                currencyChooser.show(getActivity().getSupportFragmentManager(), currencyChooser.getTag());
            }
        }
    };

    private void setFieldText(EditText field, String text) {
        field.setText(text);
    }

    /**
     * Captures the amount text and the rate when it is built, so a rate refreshed later does not
     * affect a task already started. It parses and formats in doInBackground, and onPostExecute
     * writes the result into the target field on the UI thread.
     */
    private class ConvertAmountTask extends AsyncTask<String, Void, String> {

        EditText targetField;

        String amount;

        double rate;

        public ConvertAmountTask(EditText field, String amountStr, double myRate) {

            targetField = field;

            amount = amountStr;

            rate = myRate;
        }

        /**
         * The varargs params are ignored. Text that does not parse, such as "1,5" or ".", returns
         * "" and so clears the target field. The "#.##" pattern with US symbols rounds to two
         * decimals, drops trailing zeros and always uses '.': "12.5" at rate 0.9 gives 11.25,
         * which becomes "11.25", and "100" at rate 0.333 gives "33.3".
         */
        protected String convertAmount(String... params) {
            double a;
            try {
                a = Double.parseDouble(amount);
            } catch (Exception e) {
                return "";
            }
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
            Double value = a * rate;
            return df.format(value);
        }

        protected void showConvertedAmount(final String result) {
            if (null != result && null != targetField) {
                setFieldText(targetField, result);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return convertAmount(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showConvertedAmount(result);
        }
    }

    /**
     * Each edit of the source amount starts a new task toward the destination field. An emptied
     * field clears the destination directly, without a task.
     */
    private TextWatcher myValueWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (my_currency_value.getText().toString().length() != 0) {
                new ConvertAmountTask(desitination_currency_value,
                        my_currency_value.getText().toString(), myToDestinationRate).execute();
            } else {
                desitination_currency_value.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Mirror of myValueWatcher: edits to the destination amount are converted with the reverse
     * rate into the source field.
     */
    private TextWatcher destinationValueWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (desitination_currency_value.getText().toString().length() != 0) {
                new ConvertAmountTask(my_currency_value,
                        desitination_currency_value.getText().toString(), destinationToMyRate).execute();
            } else {
                my_currency_value.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Builds the single adapter used by both chooser dialogs. A null array leaves currencyAdapter
     * null, which keeps both headers inert.
     */
    private void populateCurrencies(Currency[] currencies) {
        if (currencies != null) {

            for (Currency currency : currencies) {
                currencyList.add(currency);
            }

            currencyAdapter = new CurrencyAdapter(currencyList, getActivity().getApplicationContext());

            currencyAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void setOnItemClick(View view, int position) {
                    // The flag set by the header click decides which side the shared adapter's
                    // selection replaces. The other side's amount is kept and this side's amount
                    // is recomputed from it once the new rates arrive, or cleared when the other
                    // side is empty.
                    if (selectingMyCurrency) {
                        myCurrency = currencyAdapter.getItem(position);
                        updateCurrencyViews(false);

                        if (desitination_currency_value.getText().toString().length() == 0) {
                            my_currency_value.setText("");
                        }
                    } else {
                        destinationCurrency = currencyAdapter.getItem(position);
                        updateCurrencyViews(false);

                        if (my_currency_value.getText().toString().length() == 0) {
                            desitination_currency_value.setText("");
                        }
                    }

                    if (null != currencyChooser) {
                        currencyChooser.dismiss();
                    }
                }
            });

            currencyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The rate fetch starts first but completes later, so titles and symbols update at once while
     * the amounts change only once both rates arrive. A null symbol leaves the previous image in
     * place. resetAmount is true only on the first display from onCreateView.
     */
    private void updateCurrencyViews(boolean resetAmount) {
        convertRates(resetAmount);

        my_currency_title.setText(myCurrency.getCurrencyId());
        my_currency_title2.setText(myCurrency.getDescription());

        Bitmap symbolImage = myCurrency.getSymbol();
        if (symbolImage != null) {
            my_currency_symbol.setImageBitmap(symbolImage);
        }
        desitination_currency_title.setText(destinationCurrency.getCurrencyId());
        desitination_currency_title2.setText(destinationCurrency.getDescription());
        symbolImage = destinationCurrency.getSymbol();
        if (symbolImage != null) {
            desitination_currency_symbol.setImageBitmap(symbolImage);
        }
    }

    /**
     * The reverse rate is requested only after the forward one succeeds, so both rates are set
     * before any amount is recomputed. A failure at either step shows an error dialog and disables
     * both fields; only a later successful fetch enables them again.
     */
    private void convertRates(boolean resetAmount) {
        Sytalin.convertCurrencyFrom(getActivity(), myCurrency.getCurrencyId(), destinationCurrency.getCurrencyId(), 1.0)
            .done(new DoneCallback<Double>() {
                      @Override
                      public void onDone(Double result) {
                          myToDestinationRate = result;
                          Sytalin.convertCurrencyFrom(getActivity(), destinationCurrency.getCurrencyId(), myCurrency.getCurrencyId(), 1.0)
                                  .done(new DoneCallback<Double>() {
                                            @Override
                                            public void onDone(Double result) {
                                                destinationToMyRate = result;

                                                my_currency_value.setEnabled(true);
                                                desitination_currency_value.setEnabled(true);

                                                // The first display seeds 100 in the source field
                                                // and converts it explicitly, because its watcher is
                                                // attached only once that field gains focus.
                                                if (resetAmount) {
                                                    my_currency_value.setText("100");
                                                    new ConvertAmountTask(desitination_currency_value,
                                                            my_currency_value.getText().toString(), myToDestinationRate).execute();
                                                } else if (selectingMyCurrency) {
                                                    if (desitination_currency_value.getText().toString().length() != 0) {
                                                        new ConvertAmountTask(my_currency_value,
                                                                desitination_currency_value.getText().toString(), destinationToMyRate).execute();
                                                    }
                                                } else if (my_currency_value.getText().toString().length() != 0) {
                                                    new ConvertAmountTask(desitination_currency_value,
                                                            my_currency_value.getText().toString(), myToDestinationRate).execute();
                                                }
                                            }
                                        }
                                  )
                          .fail(new FailCallback<Sytalin.Error>() {
                              @Override
                              public void onFail(Sytalin.Error result) {
                                  // The reverse-rate request failed; myToDestinationRate already
                                  // holds the new forward rate, but no amount is recomputed.
                                  setErrorDialog(Utils.sdkErrorCodeToString(getActivity(), result));
                                  my_currency_value.setEnabled(false);
                                  desitination_currency_value.setEnabled(false);
                              Log.e("Sytalin", "convertCurrencyFrom: " + result.getMessage(getActivity()));
                              }
                          });
                      }
                  }
            )
            .fail(new FailCallback<Sytalin.Error>() {
                @Override
                public void onFail(Sytalin.Error result) {
                    setErrorDialog(Utils.sdkErrorCodeToString(getActivity(), result));
                    my_currency_value.setEnabled(false);
                    desitination_currency_value.setEnabled(false);
                    Log.e("Sytalin", "convertCurrencyFrom: " + result.getMessage(getActivity()));
                }
            });

    }
}

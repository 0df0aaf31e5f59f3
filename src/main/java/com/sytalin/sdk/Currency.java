/*
 * Builds currency records (code, description, rate, last-update time and a symbol bitmap) from a
 * JSON array. fromJsonArray walks the array and hands each object to fromJson, which reads the
 * string fields, parses the rate from text and the timestamp from a date-plus-zone pair, and asks
 * SytalinUtilities for a flag bitmap keyed by the base region id. When no bitmap comes back,
 * fromJson picks a replacement by currency code: embedded base64 PNGs for five codes, a flag
 * lookup by a fixed region name for two more, and one default embedded image for every other code.
 * A failure in any element aborts the whole batch, which is logged and returned as an empty array.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other classes can only read a Currency through its getters; the only writes after construction
 * happen inside fromJson.
 */
public class Currency
{
    /**
     * Not final because fromJson may replace it after construction when the region flag lookup
     * yields null; it can still end up null if a fallback decode or lookup gives nothing.
     */
    private Bitmap symbol;
    /**
     * Boxed Double; when built by fromJson it always holds the value parsed from the JSON "rate"
     * string.
     */
    private Double rate;
    /**
     * Instant of the last rate update, parsed by fromJson from the date and timezone fields
     * combined.
     */
    private Date lastUpdated;
    private String currencyId;
    private String description;
    
    /**
     * Package-private, so only code in com.sytalin.sdk creates instances, normally through
     * fromJson; no argument is checked here.
     */
    Currency(final String currencyId, final String description, final Bitmap symbol, final Double rate, final Date lastUpdated)
    {
        this.currencyId = currencyId;
        this.description = description;
        this.symbol = symbol;
        this.rate = rate;
        this.lastUpdated = lastUpdated;
    }
    
    public String getCurrencyId()
    {
        return currencyId;
    }

    public String getDescription()
    {
        return description;
    }

    public Date getLastUpdated()
    {
        return lastUpdated;
    }
	
    /**
     * Returns the stored Double as is, which is the parsed JSON rate for instances built by
     * fromJson.
     */
    public Double getRate()
    {
            return rate;
    }

    /**
     * May be null when neither the region flag nor the code-based fallback produced a bitmap.
     */
    public Bitmap getSymbol()
    {
        return symbol;
    }
    
    /**
     * Calls toString on rate and lastUpdated, so both must be non-null here, which fromJson always
     * ensures; symbol is concatenated directly and prints as "null" when absent.
     */
    @Override
    public String toString()
    {
        return "Currency [CurrencyID=" + currencyId + ", Description=" + description + ", Symbol=" + symbol + ", Rate=" + rate.toString() + ", LastUpdated=" + lastUpdated.toString() + "]";
    }
    
    /**
     * Turns one JSON object into a Currency, throwing on any missing key, bad number, bad base64
     * or unparsable date; fromJsonArray relies on that throw to abandon the batch.
     */
    private static Currency fromJson(final Context context, final JSONObject json) throws Exception
        {
                try
                {
                    Currency currency;
                    // getString throws JSONException when the key is absent, which is logged and
                    // rethrown below.
                    final String currencyId = json.getString("currencyid");
                    final String description = json.getString("description");
                    // The timestamp arrives as a nested object, so its date and timezone parts are
                    // read separately.
                    final JSONObject lastUpdateTimeJSON = json.getJSONObject("lastupdatetime");
                    // The two parts are joined with no separator, matching the pattern below where
                    // the zone field follows the seconds directly; for example a date part ending
                    // in ":ss" followed by a zone such as "+0100" becomes one string ending
                    // ":ss+0100".
                    final String dateString = lastUpdateTimeJSON.getString("date") + lastUpdateTimeJSON.getString("timezone");
                    // A new formatter is built on every call; SimpleDateFormat keeps mutable
                    // state, so one shared instance could not be used from several threads at
                    // once.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZ");
                    // Sets the calendar zone to UTC; when the string carries a zone, as the
                    // pattern requires, the parsed zone is what determines the resulting instant.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // A ParseException here is not among the caught types, so it leaves this
                    // method unlogged and reaches fromJsonArray directly.
                    final Date lastUpdated = sdf.parse(dateString);
                    // The region id is used only to look up a flag image; it is not stored on the
                    // Currency.
                    final String regionId = json.getString("baseregionid");
                    // The rate is read as a string and parsed; a non-numeric value throws
                    // NumberFormatException, a subclass of IllegalArgumentException, and is
                    // handled by the catch below.
                    final Double rate = Double.parseDouble(json.getString("rate"));
                    // The record is built first and its symbol patched afterwards, so the
                    // code-based fallback below runs only when this lookup returns null.
                    currency = new Currency(currencyId, description, SytalinUtilities.getFlagBitmap(context, regionId) , rate, lastUpdated);
                    // No region flag available: fall back to built-in images
                    if(currency.symbol == null)
                    {
                        // Set only in the IMP/JEP branch, where it names the region used for the
                        // replacement lookup.
                        String regionName = null;
                        // The codes are compared case-sensitively, so a lower-case code such as
                        // "eur" falls through to the default image at the end.
                        if(currencyId.equals("EUR"))
                        {
                            // The literal is a data URI; cutting off the length of its
                            // "data:image/png;base64," prefix leaves only the base64 payload that
                            // Base64.decode expects.
                            final String base64Image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEAAAABBCAMAAABW61JJAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAJMUExURf///1tbW15eXvv7+zw8PF1dXUtLSwAAAGRkZDc3N/n5+WBgYAoKCrS0tB0dHQ8PD+3t7RERERoaGtbW1pOTkxMTE76+vgcHB87OzlpaWiAgICYmJv7+/o6OjlhYWAQEBAgICLi4uExMTBgYGEdHR93d3S4uLjo6OpaWljMzM3V1dVdXV/b29gUFBefn51JSUpqamuXl5WNjYx4eHjExMUpKSklJSX5+foCAgDg4OD8/P4ODg8LCwuzs7KysrGhoaPT09B8fH5mZmSsrK56enhwcHLW1tQsLCxYWFtTU1BUVFd/f3/j4+D09Pc3NzWdnZ0RERCUlJcrKymVlZbe3t1FRUW1tbUBAQAEBAYmJidvb2yQkJFNTU4GBgVZWVjk5OU5OTvr6+sDAwHBwcC8vL1RUVL29vbCwsHp6eo+Pj4eHh5WVlbGxsfLy8vf39+np6bKysoaGhuvr68bGxo2NjZCQkBcXF3FxcZiYmKioqO/v7/Dw8JKSkioqKv39/X19ferq6qKiotra2oyMjGJiYkVFRaqqqpeXlxkZGZubm/X19UJCQsjIyCcnJ7m5uTQ0NKurq9DQ0GZmZu7u7sPDw9HR0RISEvz8/J2dnby8vKOjo6CgoH9/f1BQUBAQEDAwMKmpqSEhIZSUlAICAmFhYYiIiKSkpK2trcHBwdzc3EZGRiMjIz4+Pm9vb66urkNDQwwMDC0tLWlpadfX1ywsLJ+fn6+vrwkJCQ0NDeTk5MvLy3JycigoKFxcXNPT0yIiInh4eDY2NtjY2GxsbDd9cAsAAAL4SURBVFjDY2AgAAQUI43Wq7mKCipLx8dobd3MQBIw1AjdwY4CIrZoJRGtPY1RgR0bSCmtIkb7zFZ2nMDLIpeQ9qYYdrzAeDZ+/SJIjtedL1eeVSMiO2cSmzGSEabeeEI+FK4sMNnOECHhI6whyQ+TErTDpd9TGqZmbg4zhqztIk2YtDV2/WI8UPmEHhw2LHOGqtiETdYNKlnLi9uPMuZQRXsx5WygUvZ1eEN5ihREmT66hKo7RKKTUDzbBoDV8aEJcy0EC4uLEZHS5EAq09EE9SExX0xUUo9jZ9+PJjQL4n4xIjOLOrsBqsBkcbD+dmJz2041PVQBRrB+RuKzeyIqdyJYvwczA7lABWwAL9n6hcH6fcnWz9ACNiCIbP0OG0D615DvgAlgB6wj3wBJkP7VJGiQgTEyJTk4OPw5wKVA4NpgDuIAd7APrOxnJw+sgrngAJkGwMpUHX7y9LPBQiCDTAfAK7jUg5xAoK4OdohHtyUnUaAfkeO4oLQJyIBC8lMBAx/IACfy9XMJgQzIHkAXQMIgklj3ovDC4llYrKzmgQxQVmEhBmiuRNZ/iPQ0IIVSFhqRbgBKqSegS7J+aZQQ4CbdARooBhzWZgUBblZwoyban4mVAJAz0sEeNdpgAyhICAvYsdW2pJTK4JZBOAVOgASnH/kGeLJT6gRIo0WRfAMkwAZ0TCffBHBMsjORUIqgNQWK5MEmzCBW/y5u9LaECySt2hBpgDInhpASpJVHXB2vhMW3OuCSjZ1nBWHtzGxYg0sYEgzsjYT0R6UAVbFikVCE5tkw/PqXi7LjMIChDWqCWh9u7flL0CpIFFCwGGpEqgR27XklXlAVsdgV+DnCyp64ECyer4dLW+ByoZ4pvPhy1nJrQEh0STSzRcCk+CvxhNFSpCKQx5IpQ7bCQMTa3kwISdhMFW8oT1XCX7C6uhBMKLy+uLWLmlcTk1RD9OWxat8oK0BsdlPNVNmOpnvP7jTSygi9bbGMLL1C0wTLpDQTkg32ocsDAGyZhGIW862VAAAAAElFTkSuQmCC".substring("data:image/png;base64,".length());
                            if(base64Image != null && base64Image.length() > 0)
                            {
                                // If BitmapFactory cannot decode the bytes it returns null, and
                                // the symbol stays null.
                                final byte[] encodeByte = Base64.decode(base64Image, Base64.DEFAULT);
                                final Bitmap decodedByte = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                currency.symbol = decodedByte;
                            }
                        } else {
                            // Each further code is tested only after the previous ones failed, so
                            // the chain behaves like a switch on currencyId.
                            if(currencyId.equals("XOF"))
                            {
                                // Same prefix stripping as the EUR branch; Base64.decode throws
                                // IllegalArgumentException on malformed input, which the catch
                                // below turns into a rethrow.
                                final String base64Image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACsAAABACAMAAAC0sH5rAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAGbUExURQAAAKSkpHx8fLm5ub6+vmFhYcPDw////xERETMzM1NTU729vQsLC6amplFRUTIyMgQEBNXV1cXFxcHBwaWlpUFBQZ+fn7+/v8TExKioqFtbW6enp97e3js7OyIiIioqKgUFBXd3d1xcXLW1tV9fX0tLS1JSUq2trUNDQ4SEhAEBAT09PQwMDGBgYFpaWmJiYrq6uqCgoJaWliMjI+zs7FVVVTo6Oi0tLfDw8MDAwMzMzLu7u8nJyfb29icnJxMTE/Ly8iwsLH5+ftfX16KiooqKivv7+7Ozs9TU1I+Pj9vb2y8vL8rKyh4eHra2tsbGxpWVlZOTk7e3twYGBt/f34CAgGxsbERERKOjoxkZGQMDAyYmJvHx8U5OTtDQ0PT09M3NzUlJSXV1dRQUFOPj4woKChwcHAICAv39/UJCQmRkZG1tbZ6eni4uLnNzcyQkJH19fdPT01hYWIKCgqysrOnp6eDg4Ovr64yMjOjo6OXl5VdXV3t7e8jIyB8fH9LS0j4+PjExMTU1NRAQEHl5eQcHB2NjY/j4+Gtra7KeE90AAAGiSURBVEjH1dZlVwJBFIDhaw5KqyioICqChd3d3d3d3d39s4X1zGwoM7PnoOf4frz7fLo7G2ACgGydhl3uFjw8Pu0DVxmAfM17xrmtr1Fx5soK/eogddu1OD2F55vYokxik5GskYGor7mdWD2x4UhZqzA3EmumWJTun6cQW6GjWDThmzuIRQ6aRbMAa6Itp9oVgGXRGqkWGUAj2ii61cIqt0VO4Ld5KuzMHL9F6L/Ys3Nue2g64rYn4Oa2xxDBbXP47Wk2v90DitXK6MI6zTZLqc3/GAa2nQlhQgV98amNwiSw/d7fW0titFCpwdLLsh3iFtpiEuk2VrbfHapV3LcsFRbdqbA3KqwH0rjtLVxz23vI4baXhougvB+0bGvHtiug1ceH+IuLK8a2yRaCK2wpkVpG/VLrpNsqqR2m2xqptSZE+ouxpuDLRT2RuMrYhh/3UIatObj7/a1vQDe21Wxbh20709bWY5vEtMlk/YNMO0TsGNOmETvJskmSM+DeoNmrJdmB2dW//2g/8vPzjN+O12um982brrRCpmfF/6swfVHYTxdCWWcHw8XiAAAAAElFTkSuQmCC".substring("data:image/png;base64,".length());
                                if(base64Image != null && base64Image.length() > 0)
                                {
                                    final byte[] encodeByte = Base64.decode(base64Image, Base64.DEFAULT);
                                    final Bitmap decodedByte = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                    currency.symbol = decodedByte;
                                }
                            } else {
                                // Handled exactly like the branches above: decode the embedded PNG
                                // and store the result, null included.
                                if(currencyId.equals("XAF"))
                                {
                                    final String base64Image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACsAAABACAMAAAC0sH5rAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAGbUExURQAAAKSkpHx8fLm5ub6+vmFhYcPDw////xERETMzM1NTU729vQsLC6amplFRUTIyMgQEBNXV1cXFxcHBwaWlpUFBQZ+fn7+/v8TExKioqFtbW6enp97e3js7OyIiIioqKgUFBXd3d1xcXLW1tV9fX0tLS1JSUq2trUNDQ4SEhAEBAT09PQwMDGBgYFpaWmJiYrq6uqCgoJaWliMjI+zs7FVVVTo6Oi0tLfDw8MDAwMzMzLu7u8nJyfb29icnJxMTE/Ly8iwsLH5+ftfX16KiooqKivv7+7Ozs9TU1I+Pj9vb2y8vL8rKyh4eHra2tsbGxpWVlZOTk7e3twYGBt/f34CAgGxsbERERKOjoxkZGQMDAyYmJvHx8U5OTtDQ0PT09M3NzUlJSXV1dRQUFOPj4woKChwcHAICAv39/UJCQmRkZG1tbZ6eni4uLnNzcyQkJH19fdPT01hYWIKCgqysrOnp6eDg4Ovr64yMjOjo6OXl5VdXV3t7e8jIyB8fH9LS0j4+PjExMTU1NRAQEHl5eQcHB2NjY/j4+Gtra7KeE90AAAGiSURBVEjH1dZlVwJBFIDhaw5KqyioICqChd3d3d3d3d39s4X1zGwoM7PnoOf4frz7fLo7G2ACgGydhl3uFjw8Pu0DVxmAfM17xrmtr1Fx5soK/eogddu1OD2F55vYokxik5GskYGor7mdWD2x4UhZqzA3EmumWJTun6cQW6GjWDThmzuIRQ6aRbMAa6Itp9oVgGXRGqkWGUAj2ii61cIqt0VO4Ld5KuzMHL9F6L/Ys3Nue2g64rYn4Oa2xxDBbXP47Wk2v90DitXK6MI6zTZLqc3/GAa2nQlhQgV98amNwiSw/d7fW0titFCpwdLLsh3iFtpiEuk2VrbfHapV3LcsFRbdqbA3KqwH0rjtLVxz23vI4baXhougvB+0bGvHtiug1ceH+IuLK8a2yRaCK2wpkVpG/VLrpNsqqR2m2xqptSZE+ouxpuDLRT2RuMrYhh/3UIatObj7/a1vQDe21Wxbh20709bWY5vEtMlk/YNMO0TsGNOmETvJskmSM+DeoNmrJdmB2dW//2g/8vPzjN+O12um982brrRCpmfF/6swfVHYTxdCWWcHw8XiAAAAAElFTkSuQmCC".substring("data:image/png;base64,".length());
                                            if(base64Image != null && base64Image.length() > 0)
                                            {
                                                final byte[] encodeByte = Base64.decode(base64Image, Base64.DEFAULT);
                                                final Bitmap decodedByte = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                                currency.symbol = decodedByte;
                                            }
                                        } else {
                                            // Same decoding steps as the previous branches, with
                                            // its own embedded image.
                                            if(currencyId.equals("XPF"))
                                            {
                                                final String base64Image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACsAAABACAMAAAC0sH5rAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAGbUExURQAAAKSkpHx8fLm5ub6+vmFhYcPDw////xERETMzM1NTU729vQsLC6amplFRUTIyMgQEBNXV1cXFxcHBwaWlpUFBQZ+fn7+/v8TExKioqFtbW6enp97e3js7OyIiIioqKgUFBXd3d1xcXLW1tV9fX0tLS1JSUq2trUNDQ4SEhAEBAT09PQwMDGBgYFpaWmJiYrq6uqCgoJaWliMjI+zs7FVVVTo6Oi0tLfDw8MDAwMzMzLu7u8nJyfb29icnJxMTE/Ly8iwsLH5+ftfX16KiooqKivv7+7Ozs9TU1I+Pj9vb2y8vL8rKyh4eHra2tsbGxpWVlZOTk7e3twYGBt/f34CAgGxsbERERKOjoxkZGQMDAyYmJvHx8U5OTtDQ0PT09M3NzUlJSXV1dRQUFOPj4woKChwcHAICAv39/UJCQmRkZG1tbZ6eni4uLnNzcyQkJH19fdPT01hYWIKCgqysrOnp6eDg4Ovr64yMjOjo6OXl5VdXV3t7e8jIyB8fH9LS0j4+PjExMTU1NRAQEHl5eQcHB2NjY/j4+Gtra7KeE90AAAGiSURBVEjH1dZlVwJBFIDhaw5KqyioICqChd3d3d3d3d39s4X1zGwoM7PnoOf4frz7fLo7G2ACgGydhl3uFjw8Pu0DVxmAfM17xrmtr1Fx5soK/eogddu1OD2F55vYokxik5GskYGor7mdWD2x4UhZqzA3EmumWJTun6cQW6GjWDThmzuIRQ6aRbMAa6Itp9oVgGXRGqkWGUAj2ii61cIqt0VO4Ld5KuzMHL9F6L/Ys3Nue2g64rYn4Oa2xxDBbXP47Wk2v90DitXK6MI6zTZLqc3/GAa2nQlhQgV98amNwiSw/d7fW0titFCpwdLLsh3iFtpiEuk2VrbfHapV3LcsFRbdqbA3KqwH0rjtLVxz23vI4baXhougvB+0bGvHtiug1ceH+IuLK8a2yRaCK2wpkVpG/VLrpNsqqR2m2xqptSZE+ouxpuDLRT2RuMrYhh/3UIatObj7/a1vQDe21Wxbh20709bWY5vEtMlk/YNMO0TsGNOmETvJskmSM+DeoNmrJdmB2dW//2g/8vPzjN+O12um982brrRCpmfF/6swfVHYTxdCWWcHw8XiAAAAAElFTkSuQmCC".substring("data:image/png;base64,".length());
                                                	if(base64Image != null && base64Image.length() > 0)
                                                	{
                                                            final byte[] encodeByte = Base64.decode(base64Image, Base64.DEFAULT);
                                                            final Bitmap decodedByte = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                                            currency.symbol = decodedByte;
                                                	}
                                            } else {
                                            	// Last code with its own embedded image; the two
                                            	// codes tested next use a flag lookup instead.
                                            	if(currencyId.equals("XCD"))
                                            	{
                                                        final String base64Image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAMAAACdt4HsAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAIHUExURQAAACcnJ729vS8vLyEhIf39/WBgYP///3BwcC4uLhEREczMzNnZ2UBAQPn5+SkpKSAgIBcXF/7+/iMjI/z8/HR0dDg4OBgYGEZGRhkZGUlJSYODg8bGxsvLywYGBgoKCpKSkjo6OgsLCyQkJDAwMHZ2dkREROTk5DY2Nr+/vyYmJl9fX09PT5eXlwcHB2hoaN7e3qCgoHV1dfv7+2tra+np6Tk5ORISEs/PzzIyMlBQUDw8PMnJyRYWFhoaGhAQELy8vH5+fk1NTfb29iIiInx8fKysrLi4uGJiYvX19VtbWzc3N66urp+fnzMzM4mJiW9vb4eHh1xcXAkJCSUlJe3t7SwsLI+Pj+rq6vHx8YCAgGpqas3NzePj4ysrK8fHx7KystDQ0Ozs7Ds7O2dnZ1JSUvPz83t7e1dXV7S0tObm5rGxsff398LCwk5OTu7u7pubm2VlZW1tbQMDAz4+PsHBwdra2ktLS4SEhH9/f4KCgtLS0tTU1LW1tdbW1nh4eEpKSkNDQ8PDw9fX17a2tgEBAZGRkXJyctXV1aenp5iYmJaWlvr6+tHR0QICAlhYWFZWVmFhYRUVFaSkpB4eHvLy8oWFhXd3dw0NDZWVlSoqKlRUVI6Ojru7u11dXS0tLfj4+Lq6ullZWRQUFOfn5xsbG93d3XFxcTExMaioqEhISGRkZDQ0NJoZnfEAAALzSURBVFjDxZcFV1sxFMdTgVcvVaiwUkaFwhiwwQbDZbjDYO7u7u7u7q4fcnl5r6XtS9KXcHaWc3qSk3vzO3nNvf+bAGGODfw7gLND5331Bg52GOvXtXMA3KUAgIdw4IN9IwcgTw8XGuDACPt8nv/ABReehH0DL6AALrxwVltsh/1iZsC5Z9F7YLYVbWMD9PhBVmvdslE9YG0lwLWFfSoB5Q6Ab5o1qgA7AbEd1qoAWFLu8+DvYkmgdsks4eqN3IAu2bf/o3h8p+DMH9ib5FnHnlyA25KjC242GYk62HvKCyWDIRfAJf1dU1mh/FuIJSTCLjrAjJxCX7JzoUIQZqTP6KYDFiCn59hk+olsk3TAdeR0FJ+NemS0UAEHkc9SPGAUGZdTAauRTzEeMISMY1TACeQziAf0hAq7Ei0vqYCbCDCOB9imPuQJNicVUA1S38ApaV4EMLXJisQO2CAH/f2gsIJPVDcnMy8uRn8AzrxnA9Q1pyuAV3tHCDOq8rGCDBH52vsEl4Q0Sdu0ValFZVdsLKq826pEtBjMLHUh6JmvZDQ2sVQmp9mkRHQzlTYNXGH99CKDUGRjrM5jwtPMMrGMETAKB3ExHn6l6hPf/SAiaKMyYS8XAIqqMC0BBvhvKJLigtNkgLuzL3b37UriFWcfAqwiA8Y/P4IFcT0R0IQAfjLgQbrsYgCLUJ0NkwGPEeA8GeBThgJQlnYNETAjVnwQpZyClEFtJMAlZK6gACLIQ0cCHELmaQrgsnTS7XhAXdVs4SMFUodEKMECfiCbnRqJMTngPcq68C0smWrooXxNJugGUV2ohVNlsP/uHCkF6WdEzoX+ZN4am+WdiDtwpRTuTM50Pp6uH44j9Q1V6RM1KgSll3zTBEOqNPFAKWG5MahSVKvzcct9Iwx1wbLdnrk65L/VyfhiQXWhdVKfmBDlfD/Hk0eDAsmNrrrsTx45lCNyIOXzAuby7HNPyAvFm0olzw5eD1iHxbR8F7cOB/7H41tl+wsqmJ01JotZ0gAAAABJRU5ErkJggg==".substring("data:image/png;base64,".length());
                                                		if(base64Image != null && base64Image.length() > 0)
                                                		{
                                                			final byte[] encodeByte = Base64.decode(base64Image, Base64.DEFAULT);
                                                			final Bitmap decodedByte = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                                			currency.symbol = decodedByte;
                                                		}
                                            	} else {
                                                	// These two codes get no embedded image; their
                                                	// symbol comes from a second flag lookup by region
                                                	// name.
                                                	if(currencyId.equals("IMP") || currencyId.equals("JEP"))
                                                	{
                                                            // A fixed region name replaces the region id from
                                                            // the JSON, so both codes share one flag.
                                                            regionName = "United Kingdom";
                                                            // The lookup result is stored directly, so the
                                                            // symbol stays null if this lookup also finds
                                                            // nothing.
                                                            currency.symbol = SytalinUtilities.getFlagBitmap(context, regionName);
                                                	} else {
                                                        // Default for every code not matched above, so the
                                                        // symbol is set even for codes this chain does not
                                                        // list, unless the decode yields null.
                                                        String base64Image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAMAAACdt4HsAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAGPUExURf///xMTEzk5Of7+/js7O7KysiUlJQAAAFtbW1JSUlpaWu/v7/X19be3txgYGFFRUV9fX0lJSfv7+zExMVVVVbi4uIyMjE1NTXNzc1dXVxEREfPz86urq7q6un5+fgEBAfb29hAQEB4eHgQEBPHx8Q4ODggICPLy8ujo6AwMDOvr65iYmMHBwRYWFtnZ2QMDA+3t7QYGBn9/f4GBgX19fScnJ/j4+JKSkpycnEpKSsnJyT4+Pm9vbzY2NiwsLO7u7kJCQj09PfT09JOTkzw8PObm5jIyMnh4eISEhHBwcLu7ux8fH0FBQUxMTL+/v4ODg97e3kNDQwkJCYuLi1xcXBQUFHJyct/f39zc3La2tv39/eLi4mpqarCwsNfX13V1dTg4OEVFRRISEr6+vkhISPz8/CQkJMXFxaWlpczMzE5OTnZ2dpmZmWFhYZCQkKioqDQ0NJubm1hYWHx8fKKiomJiYlBQUEdHR2RkZEZGRp2dneHh4aOjo/r6+rS0tCEhIU9PT+zs7AoKCqenp8jIyLI9ahoAAAGkSURBVFjD7ZZVc8JQEEaRAMXdirvU3d3d3d3dXX945y6hlJKZJPcO0z6wb9lvzwkJS4JAkKusVtC8UkdR+uk5JRbu0vlkdIUm1bzx+jVZWg3u8ON7ZRnl5sPrZAxl587bk4xQJJdTU8kjK1feRgP7Syp06JXI6cYiN74/Mb3tSrU2qhI9CRderIHZprQv39EGzXwDB0EBjEq3frWboW3hIPCjQc/M73ZXCepr2PlPOJMtMyiHYJhVcIHGAi2ZgaMMJX2sgjs01sqUDKGkk1XwgsYqmJIJlAzMs/AquNIOpsgJu+llETx93D9eno0yRRLYhHb858suEhRV4wsqYcHE+IJTJNDj87Nwe0fwBVoQLGPzZuCN2HzxOAjUuHzhOvAiTLy0h36mLfAlVW9B5cNzo5DmT3if+vbdFwp8P9eP+X/215/vhVqMi89L4at7AhKB9BDv9oPA4z9y4v6EQGA14O8/CBQCQoGWVCDPCf5WcI0ENwSCq3AsFj4nEESi8Xg0kvvTT1Q1JoXCZCEQjJG8Tf7HKm8iQQOBwG2kqO6D3DJlu74AjAYvpBY0vaQAAAAASUVORK5CYII=".substring("data:image/png;base64,".length());
                                                        if(base64Image != null && base64Image.length() > 0)
                                                        {
                                                            final byte[] encodeByte = Base64.decode(base64Image, Base64.DEFAULT);
                                                            final Bitmap decodedByte = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                                            currency.symbol = decodedByte;
                                                        }
                                                	}
                                            	}
                                            }
                                    }
                            }
                        }
                    }
                    // Reached only when every field parsed; the symbol may still be null, as noted
                    // on the field.
                    return currency;
                }

                catch(JSONException | IllegalArgumentException ex) {
                    // Logs under the "Currency" tag with the stack trace before rethrowing, so the
                    // failure is recorded even though fromJsonArray logs again.
                    Log.e("Currency", ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    // Rethrown as a plain Exception carrying the caught exception's message and
                    // its cause.
                    throw new Exception(ex.getMessage(), ex.getCause());
                }
        }

        /**
         * Returns one Currency per array element, in array order, or an empty array if any element
         * fails; it never throws, since every exception is caught below.
         */
        static Currency[] fromJsonArray(final Context context, final JSONArray jsonArray) throws Exception
        {
                Currency currencies[];
                try
                {
                    // Collects into a list first because the output size is known only once every
                    // element has parsed.
                    final List<Currency> currencyList = new ArrayList<>();
                    // A single bad element throws out of this loop, discarding the elements
                    // already parsed, so the result is all or nothing.
                    for(int i = 0; i < jsonArray.length(); i++)
                        currencyList.add(Currency.fromJson(context, jsonArray.getJSONObject(i)));

                    // A pre-sized array lets toArray fill it in place; for an empty JSON array
                    // this yields a zero-length array, the same as the failure case.
                    currencies = currencyList.toArray(new Currency[currencyList.size()]);
                }
                catch(final Exception ex)
                {
                    // Catches everything, including a NullPointerException for a null jsonArray,
                    // so callers cannot tell a failed parse from an empty array except through
                    // this log entry.
                    Log.e("Currency", ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    // Callers always get a non-null array, even on failure.
                    currencies = new Currency[0];
                }
                // Either every parsed currency or a zero-length array, never null.
                return currencies;
        }
}

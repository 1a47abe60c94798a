/*
 * Shows a searchable list of country codes and hands the picked entry to an injected command. The
 * model, select command and cancel command are set through the setters before updateViewFromModel
 * runs. That method builds the list once, then reapplies the current filter text. Typing in the
 * search field narrows the adapter and records the text in filter, which saveState, resumeState
 * and the instance-state callbacks carry across recreation. Back and the home button run the
 * cancel command when it can execute.
 */
package com.tellevel.astrachat.views.setup.mangga;

import com.melreno.astrachat.AppResources;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.tellevel.astrachat.views.ViewActivityBase;

import java.util.Vector;

import unnamed.ExecutableCommand;
import unnamed.ParameterizedCommand;
import unnamed.PrefixFilter;
import unnamed.StringPair;
import unnamed.ValueProvider;

public class SelectCountryCodeViewActivity extends ViewActivityBase implements TextWatcher, AdapterView.OnItemClickListener {


    private static final String COUNTRY_FILTER = "country code filter";
    private PrefixFilter model;
    /**
     * Set after the first updateViewFromModel, so the action bar, adapter and listeners are set up
     * only once; later calls only reapply the filter.
     */
    private boolean initialized;
    private ListView list;
    private EditText searchField;
    private ArrayAdapter<String> adapter;
    /**
     * Last search text; it is null until the user types or a state is restored, and while it is
     * null updateViewFromModel leaves the list unfiltered.
     */
    private String filter;
    private ParameterizedCommand selectCountryCodeCommand;
    private ExecutableCommand cancelCommand;


    public void setModel(PrefixFilter model) {
        this.model = model;
    }

    public void setSelectCountryCodeCommand(ParameterizedCommand selectCountryCodeCommand) {
        this.selectCountryCodeCommand = selectCountryCodeCommand;
    }

    public void setCancelCommand(ExecutableCommand cancelCommand) {
        this.cancelCommand = cancelCommand;
    }

    @Override
    protected void updateViewFromModel() {

        if (!initialized) {
            getSupportActionBar().show();
            getSupportActionBar().setTitle(AppResources.StringIds.country_code_title);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            // The model's vector is read only here, on the first call, so the list holds the
            // entries filtered at that moment and later model changes do not rebuild it.
            Vector<StringPair> filteredCodes = model.getFilteredVector();
            String[] items = new String[filteredCodes.size()];

            for (int i = 0; i < items.length; i++) {
                StringPair pair = filteredCodes.get(i);
                // Each row is the resource format string filled with the pair's first and second
                // values, in that order.
                items[i] = String.format(getString(AppResources.StringIds.country_code_format), pair.first, pair.second);
            }

            list = findViewById(AppResources.Ids.country_code_list);
            searchField = findViewById(AppResources.Ids.country_code_search);
            // Row text goes into the code_name view of each list item layout, and the adapter's
            // own Filter matches against these formatted strings, not the model's pairs.
            adapter = new ArrayAdapter<>(this, AppResources.Layouts.country_code_list_item, AppResources.Ids.code_name, items);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            // The watcher is attached before the filter block below, so the setText there also
            // fires onTextChanged.
            searchField.addTextChangedListener(this);
            initialized = true;
        }

        // Restores a saved search: the field shows the text again and the adapter is filtered to
        // it.
        if (filter != null) {
            searchField.setText(filter);
            adapter.getFilter().filter(filter);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow takes the same path as the back key, so it also goes through
        // the cancel command.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getMenuRes() {
        return 0;
    }

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.country_code;
    }

    @Override
    protected void updateMenu(Menu menu) {

    }

    @Override
    public Object saveState() {
        return filter;
    }

    @Override
    public void resumeState(Object state) {
        // The state must be the String returned by saveState or null; any other type fails this
        // cast.
        filter = (String) state;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ArrayAdapter filtering runs asynchronously; filter keeps the text so it survives state
        // saving.
        adapter.getFilter().filter(s);
        filter = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onBackPressed() {
        if (cancelCommand.canExecute()) {
            cancelCommand.execute();
        } else {
            // default behavior to finish activity
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        // The item is read lazily, when the command asks for it; for this adapter it is the
        // formatted row string at the clicked position of the currently filtered list.
        final ValueProvider context = new ValueProvider() {
            @Override
            public Object getValue() {
                return parent.getItemAtPosition(position);
            }
        };


        // A click is ignored when the command reports it cannot run with this context.
        if (selectCountryCodeCommand.canRun(context)) {
            selectCountryCodeCommand.run(context);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(COUNTRY_FILTER, filter);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filter = savedInstanceState.getString(COUNTRY_FILTER);
            // An absent key becomes an empty string, so filter is non-null and the next
            // updateViewFromModel takes its restore branch.
            if (filter == null) {
                filter = "";
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}

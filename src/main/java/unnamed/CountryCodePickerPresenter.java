package unnamed;

import com.tellevel.astrachat.views.subscription.SubscriptionCommandTarget;

import java.util.Vector;

import util.ArgsBundle;

/**
 * The country-code picker (SelectCountryCodeViewActivity): the codes are StringPairs (country, code); the one
 * picked is put into the caller's options as "country code", which go back with countryCodeSelectedRoute.
 */
public class CountryCodePickerPresenter extends ViewPresenter {
    private final Vector codes;
    final ArgsBundle countryStore;

    public CountryCodePickerPresenter(Vector codes, ArgsBundle countryStore) {
        this.codes = codes;
        this.countryStore = countryStore;
    }

    @Override
    protected Observer createViewModel() {
        PrefixFilter filter = new PrefixFilter();
        filter.setVector(codes);
        return filter;
    }

    @Override
    protected Class getViewClass() {
        return SubscriptionCommandTarget.class;
    }

    @Override
    protected void configureView() {
        SubscriptionCommandTarget v = (SubscriptionCommandTarget) view;
        v.setSelectCountryCodeCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider value) {
                StringPair pair = find((String) value.getValue());
                if (pair == null) return;
                countryStore.put("country code", pair.second);
                context.attachRequestState(new RequestState(Routes.routeSetup, RouteIds.countryCodeSelectedRoute, countryStore));
            }

            @Override
            public boolean canRun(ValueProvider value) {
                return value.getValue() instanceof String && find((String) value.getValue()) != null;
            }
        });
        v.setCancelCommand(new SendRequestTask(this));
    }

    // the pair a list row shows
    private StringPair find(String row) {
        for (int i = 0; i < codes.size(); i++) {
            StringPair pair = (StringPair) codes.elementAt(i);
            if (row.indexOf(pair.first) >= 0 && row.indexOf(pair.second) >= 0) {
                return pair;
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onResume() {
    }
}

/*
 * Keeps one registry of the three providers in a fixed order and filters it on each request. Each
 * call builds a new list, so callers may change the result without touching the registry, and
 * nothing is cached between calls.
 */
package by.briretor.kingsquare.meaning;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MeaningSearcher {
	private List<MeaningProvider> providers = new ArrayList<MeaningProvider>();

	private MeaningSearcher() {
		providers.add(new ColorDictProvider());
		providers.add(new ForaProvider());
		providers.add(new WebSearchProvider());
	}

	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and class initialisation
	 * gives one instance across threads.
	 */
	private static class InstanceHolder {
		private static final MeaningSearcher INSTANCE = new MeaningSearcher();
	}

	public static MeaningSearcher getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public List<MeaningProvider> getMeaningProviders(Context ctx) {
		List<MeaningProvider> available = new ArrayList<MeaningProvider>();
		for (MeaningProvider provider : providers) {
			// Availability is asked anew for every provider on each call, keeping registry order.
			if (provider.isAvailable(ctx)) {
				available.add(provider);
			}
		}

		return available;
	}

	public List<MeaningProvider> getEnabledMeaningProviders(Context ctx) {
		List<MeaningProvider> available = new ArrayList<MeaningProvider>();
		for (MeaningProvider provider : providers) {
			// isEnabled is read only for providers that pass isAvailable, so both conditions must
			// hold.
			if (provider.isAvailable(ctx) && provider.isEnabled(ctx)) {
				available.add(provider);
			}
		}

		return available;
	}

}

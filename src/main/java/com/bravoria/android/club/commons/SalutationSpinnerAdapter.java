/*
 * Spinner adapter built from two parallel string arrays: each position pairs an id from
 * R.array.salutation_ids with the label at the same position in R.array.salutation_labels.
 */
package com.bravoria.android.club.commons;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bravoria.android.club.R;

/**
 * The salutations of R.array.salutation_labels, each sent as its R.array.salutation_ids value.
 */
public class SalutationSpinnerAdapter extends ArrayAdapter<SalutationSpinnerAdapter.Salutation> {

	public SalutationSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String[] ids = context.getResources().getStringArray(R.array.salutation_ids);
		String[] labels = context.getResources().getStringArray(R.array.salutation_labels);
		// The loop runs over ids.length, so labels must have at least as many entries as ids:
		// extra labels are ignored, and fewer throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ids.length; i++) {
			add(new Salutation(ids[i], labels[i]));
		}
	}

	/**
	 * The spinner shows the label through toString, while getId returns the value the selection
	 * stands for.
	 */
	public static class Salutation {

		private final String id;
		private final String label;

		public Salutation(String id, String label) {
			this.id = id;
			this.label = label;
		}

		public String getId() {
			return id;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}

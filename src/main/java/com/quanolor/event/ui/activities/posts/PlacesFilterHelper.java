/*
 * Builds SQL WHERE fragments for places: an equality test on the category id and a substring LIKE
 * match on a text column, either alone or joined with "and".
 */
package com.quanolor.event.ui.activities.posts;

import android.text.TextUtils;

public class PlacesFilterHelper {

	private static String getCategorySelection(String categoryFilterFieldName, int filterCategory) {
		// Category 0 means no category filter, so null is returned.
		return 0 == filterCategory ? null : "_category_id=" + filterCategory;
	}

	private static String getTextSelection(String textFilterFieldName, String filterText) {
		// single quotes are doubled so the text stays inside the SQL literal
		return TextUtils.isEmpty(filterText) ? null : textFilterFieldName + " LIKE '%" + filterText.replace("'", "''") + "%'";
	}

	public static String getFilterSelection(String categoryFilterFieldName, String textFilterFieldName, int filterCategory, String filterText) {
		String catSel = getCategorySelection(categoryFilterFieldName, filterCategory);
		String textSel = getTextSelection(textFilterFieldName, filterText);

		// Both parts give "_category_id=3 and name LIKE '%x%'"; a single part is returned alone;
		// neither gives null.
		return catSel == null || textSel == null
				? catSel == null
						? textSel == null
								? null
								: textSel
						: catSel
				: catSel + " and " + textSel;
	}

	public static String getFilterSelection(String textFilterFieldName, String filterText) {
		// Text-only form, which returns null for empty or null text.
		return getTextSelection(textFilterFieldName, filterText);
	}
}

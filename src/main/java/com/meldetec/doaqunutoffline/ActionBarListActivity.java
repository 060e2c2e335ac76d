/*
 * Abstract activity base that adds item-click handling for list views.
 */
package com.meldetec.doaqunutoffline;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}

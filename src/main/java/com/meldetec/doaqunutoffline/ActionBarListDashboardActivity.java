/*
 * Abstract dashboard activity base that adds item-click handling for list views.
 */
package com.meldetec.doaqunutoffline;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}

/*
 * Callback that hands a whole Subject to the implementer on item click.
 */
package com.calravel.smartup.listener;

import com.calravel.smartup.model.Subject;

public interface OnItemClickListenerSubject {
    void onItemClick(Subject subject);
}

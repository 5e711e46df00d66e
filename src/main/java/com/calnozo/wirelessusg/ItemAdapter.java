/*
 * Shows a list of string-resource names as list rows, each labelled with the text of the string
 * resource that name looks up in the app's package. A name starting with "Users" can have its
 * label replaced by a non-empty value saved under "edit_" + name in PrefStore. Those rows send
 * touches through a GestureDetector, so a tap reports onItemClick and a long press reports
 * onItemLongClick. All other rows report only taps, through a click listener. Inflated rows are
 * reused, with a ViewHolder kept in the view's tag.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.common.LayoutIds;
import app.common.ViewIds;
import app.device.PrefStore;

public class ItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * A raw List, but getView casts each element to String, so every element must be a String
     * naming a string resource.
     */
    private List items;
    private OnItemActionListener listener;

    /**
     * Resolves the label that getView shows for name. If no string resource has that name,
     * getIdentifier returns 0 and getString throws Resources.NotFoundException.
     */
    public String getLocalizedString(String name) {
      int stringResourceId = context.getResources().getIdentifier(name, "string", context.getPackageName());
      String localizedString = context.getResources().getString(stringResourceId);
        if (name.startsWith("Users")) {
          PrefStore prefs = PrefStore.getInstance(null);
          String edits = prefs.getString("edit_" + name, "");
          // An empty stored value counts as no edit, so the resource text is kept.
          if (!edits.isEmpty()) {
            localizedString = edits;
          }
        }
      return localizedString;
    }

    public interface OnItemActionListener {
        void onItemClick(int pos, String name, String label);
        void onItemLongClick(int pos, String name, String label);
    }

    public ItemAdapter(Context context, List items, OnItemActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(final int position, View conView, ViewGroup parent) {
      ViewHolder holder;
      View item = conView;
      // A row is inflated only when no reused view is passed in, with the layout picked by screen
      // size. The holder is stored in the tag so that a reused row can skip findViewById.
      if (conView == null) {
          holder = new ViewHolder();
          if ( MainActivity.isLargeScreen(context) ) {
            item = View.inflate(context, LayoutIds.listItemLayoutLarge, null);
          } else {
            item = View.inflate(context, LayoutIds.listItemLayout, null);
          }

          holder.label = (TextView) item.findViewById(ViewIds.labelView);
          item.setTag(holder);
      } else {
          holder = (ViewHolder) item.getTag();
      }

      final String name = (String) items.get(position);
        int stringResourceId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        String localizedString = context.getResources().getString(stringResourceId);
      holder.label.setText(localizedString);

      // A reused view may last have shown the other kind of row, so each branch must override the
      // listener that the other branch set.
      if (name.startsWith("Users")) {
          PrefStore prefs = PrefStore.getInstance(null);
          String edits = prefs.getString("edit_" + name, "");
          if (!edits.isEmpty()) {
            localizedString = edits;
          }
        holder.label.setText(localizedString);
          item.setClickable(true);
          item.setLongClickable(true);

          // User-editable entries distinguish taps from long presses
          final GestureDetector detector = new GestureDetector(context, new ItemGestureListener(position, name, localizedString));
          item.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                  detector.onTouchEvent(event);
                  // Returning true consumes every event, so the detector sees whole gestures and a
                  // click listener left on a reused view never fires.
                  return true;
              }
          });
      } else {
        // The label is copied into a final local so the anonymous listener can capture it.
        final String label = localizedString;
          // Clears a touch listener left by a "Users" row, since that listener would consume the
          // touches this click listener needs.
          item.setOnTouchListener(null);
          item.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  if (listener != null) {
                      listener.onItemClick(position, name, label);
                  }
              }
          });
      }

      return item;
    }

  /**
   * Holds the position, name and label captured when the row was bound; getView creates a new one
   * on each bind.
   */
  private class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {
      int position;
      String name;
      String label;

      ItemGestureListener(int pos, String name, String label) {
          position = pos;
          this.name = name;
          this.label = label;
      }

      @Override
      public void onLongPress(MotionEvent e) {
          if (listener != null) {
              listener.onItemLongClick(position, name, label);
          }
          super.onLongPress(e);
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
          if (listener != null) {
              listener.onItemClick(position, name, label);
          }
          return super.onSingleTapUp(e);
      }
  }

    public class ViewHolder {
      TextView label;
    }
}

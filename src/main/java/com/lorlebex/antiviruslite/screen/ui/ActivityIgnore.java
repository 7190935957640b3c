/*
 * Lists the apps the database marks as trusted, showing each with its icon, name and a risk label,
 * and lets the user remove an app from the list or uninstall it. Tapping a row opens
 * AppDetailDialog, whose uninstall button starts the system uninstaller with request code 100;
 * onActivityResult then removes the matching entry when that succeeds. The adapter and
 * IconLoadTask both read the activity's apps list, which is replaced when trust is removed and
 * edited in place after an uninstall. Icons missing from an AppInfo are loaded in the background,
 * stored back on the entry, and the list is redrawn.
 */
package com.lorlebex.antiviruslite.screen.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.util.WindowHelper;
import com.lorlebex.antiviruslite.view.AppDetailDialog;

import java.util.List;

public class ActivityIgnore extends AppCompatActivity {

    private IgnoreAdapter adapter;
    /**
     * Filled once when the activity object is constructed, before onCreate. Rows index straight
     * into it, so every change is followed by notifyDataSetChanged on the main thread.
     */
    private List<AppInfo> apps = AntivirusApp.getDbManager().getTrustedAppInfos();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ignore_activity);
        setupViews();
    }


    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ignore_list);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back_icon);


        ListView lv = (ListView) findViewById(R.id.lv_apps);
        adapter = new IgnoreAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos indexes apps directly, the same list the adapter draws from.
                AppInfo appInfo = apps.get(pos);
                showUninstallDialog(appInfo);

            }
        });
        WindowHelper.setStatusBarTint(this, R.color.main_not_danger);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back arrow set in setupViews arrives as android.R.id.home; after finishing, the
            // superclass result is still returned.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showUninstallDialog(final AppInfo app) {
        final AppDetailDialog dialog = new AppDetailDialog(ActivityIgnore.this, app);
        // The first listener only dismisses, the second is passed as null, and the third dismisses
        // and starts the uninstall.
        dialog.setButtonListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                },
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse("package:" + app.getPackageName()));
                        // Asks the uninstaller to report success or failure, which
                        // onActivityResult reads as resultCode for request 100.
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        startActivityForResult(intent, 100);
                    }
                });
        dialog.setRightText(getString(R.string.uninstall));
        dialog.setLeftText(getString(R.string.cancel));
        dialog.setCancelable(true);
        if (dialog != null) {
            dialog.show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("###", "requestCode = " + requestCode);
        // Finds the first app whose package name occurs in the returned data string. On RESULT_OK
        // that app is removed and the rows refreshed; otherwise its local-scanned flag is cleared.
        // Nothing changes when data or its string is null.
        if (requestCode == 100) {
            for (int i = 0; i < apps.size(); i++) {
                if (data != null && data.getDataString() != null && data.getDataString().contains(apps.get(i).getPackageName())) {
                    if (resultCode == RESULT_OK) {
                        apps.remove(i);
                        adapter.notifyDataSetChanged();
                    } else {
                        apps.get(i).setLocalScanned(false);
                    }
                    return;
                }
            }
        }
    }

    private class IgnoreAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int i) {
            return apps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_app_ignored_list, viewGroup, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.iv_app_icon);
                holder.tagIcon = (ImageView) view.findViewById(R.id.iv_app_icon_tag);
                holder.title = (TextView) view.findViewById(R.id.tv_app_title);
                holder.status = (TextView) view.findViewById(R.id.tv_app_status);
                holder.remove = (TextView) view.findViewById(R.id.tv_remove);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final AppInfo app = apps.get(position);

            // Recycled rows keep their previous views, so the tag icon and status are reset before
            // the checks below set them again.
            holder.tagIcon.setImageDrawable(null);

            if (app != null) {
                holder.status.setText("");
                holder.status.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.status.setVisibility(View.GONE);
                // The risk level picks the label: 8 or more shows the virus text with no tag icon,
                // 7 and 6 show grayware labels with the grayware mark, and anything below 6 leaves
                // the status hidden. For example, a level of 9 shows only the virus text.
                if (app.getRiskLevel() >= 8) {
                    holder.status.setText(getResources().getString(R.string.virus));
                    holder.status.setVisibility(View.VISIBLE);
                }
                if (app.getRiskLevel() == 7) {
                    holder.status.setText(getResources().getString(R.string.grayware_found));
                    holder.status.setVisibility(View.VISIBLE);
                    holder.tagIcon.setImageResource(R.drawable.mark_grayware_on_app_icon_dialog);
                }
                if (app.getRiskLevel() == 6) {
                    holder.status.setText(getResources().getString(R.string.grayware_na_found));
                    holder.status.setVisibility(View.VISIBLE);
                    holder.tagIcon.setImageResource(R.drawable.mark_grayware_on_app_icon_dialog);

                }
                // A cached icon is taken as a BitmapDrawable, the type IconLoadTask stores.
                // Without one, a background load starts for this position, and each later bind of
                // a still iconless row starts another.
                if (app.getIcon() != null) {
                    Drawable drawable = app.getIcon();
                    holder.icon.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
                } else {
                    IconLoadTask task = new IconLoadTask(position);
                    task.execute();
                }
                holder.title.setText(app.getAppName());

                holder.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing trust saves the app, then reloads apps from the database, so
                        // the entry drops out and the list reference is replaced.
                        app.setTrusted(false);
                        AntivirusApp.getDbManager().updateAppInfo(app);
                        apps = AntivirusApp.getDbManager().getTrustedAppInfos();
                        IgnoreAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            return view;
        }

    }


    /**
     * Loads one app's icon off the main thread, scales it and stores it on the AppInfo so later
     * binds use the cached copy.
     */
    public class IconLoadTask extends AsyncTask<Void, Void, String> {

        private int position;
        private AppInfo app;

        public IconLoadTask(int pos) {
            this.position = pos;
            // Taken on the main thread, so a row removed meanwhile cannot shift the icon to
            // another app.
            this.app = apps.get(pos);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Checks that the position still exists in the current list, although the icon
                // goes to the AppInfo taken in the constructor.
                if (apps.size() > position) {
                    // Icons that are not BitmapDrawable throw here and are caught below. The icon
                    // then stays null and the row shows none until it is bound again.
                    Bitmap bm = ((BitmapDrawable) getPackageManager().getApplicationIcon(app.getPackageName())).getBitmap();
                    // Halves each dimension with integer division, e.g. a 192 by 144 bitmap
                    // becomes 96 by 72.
                    Bitmap scaledIcon = Bitmap.createScaledBitmap(bm, bm.getWidth() * 1 / 2, bm.getHeight() * 1 / 2, false);
                    BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), scaledIcon);
                    app.setIcon(iconDrawable);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread and refreshes every row, not just this position, once the
            // icon has been stored.
            onIconLoaded(s);
        }

        /**
         * Redraws only when an icon was actually stored; a failed load leaves the rows as they
         * are.
         */
        protected void onIconLoaded(String s) {
            super.onPostExecute(s);
            if (app.getIcon() != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Caches a row's child views in its tag so getView skips repeated findViewById calls on
     * recycled rows.
     */
    private class ViewHolder {
        private ImageView icon;
        private ImageView tagIcon;
        private TextView title;
        private TextView status;
        private TextView remove;
    }
}

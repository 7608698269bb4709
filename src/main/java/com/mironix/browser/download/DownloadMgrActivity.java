/*
 * Lists downloads and starts them from intents carrying "url" and "contentLength" extras, then
 * tracks progress through messages that Downloader instances post to the static handler. Rows let
 * the user pause, resume, open or delete a download, and a footer clears everything and shows
 * storage usage. Downloaders, the row list, the adapter and the context are static, so the handler
 * can reach them and running downloads outlive one activity instance. onCreate must load mData and
 * build the adapter before createNewDownloader runs, because both it and the handler read them.
 */
package com.mironix.browser.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mironix.browser.bean.DownloadData;
import com.mironix.browser.util.Log;
import com.mironix.browser.util.Util;
import com.jesgoo.browser.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadMgrActivity extends Activity {
	
	/**
	 * Keyed by URL, so a repeated request for the same URL reuses its Downloader instead of
	 * starting a second one.
	 */
	private static Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	/**
	 * This field, mData and context are static so the static handler can reach them; each onCreate
	 * reassigns all three.
	 */
	private static MyAdapter adapter;
	private static List<DownloadData> mData;
	private static Context context;
	private TextView usageInfoTV;
	
	/**
	 * Messages carry the download URL in obj: what 1 reports progress and what 2 reports
	 * completion.
	 */
	static Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
		    if (msg.what == 1) {
		        String url = (String) msg.obj;
		    	Downloader dl = downloaders.get(url);
		    	Log.d("download_progress:" + dl + " " + String.valueOf(mData));
		    	// Progress is ignored until the URL has a downloader with a known positive size;
		    	// lastUpdateTime is stamped only after that check.
		    	if (dl == null || dl.fileSize <= 0) return;
                dl.lastUpdateTime = System.currentTimeMillis();
		    	// Copies the downloaded byte count into the first row with this URL, marks it
		    	// downloading (1) and stops searching.
		    	for (int i = 0; i < mData.size(); i++) {
		    		DownloadData data = mData.get(i);
		    		if (url.equals(data.getUrlstring())) {
		    			data.setComplete(dl.cmpSize);
		    			data.setStatus(1);
		    			adapter.notifyDataSetChanged();
		    			return;
		    		}
		    	}
		    }  else if (msg.what == 2) {
		        String url = (String) msg.obj;
                // Marks the matching row finished (3), then opens the file at DOWNLOAD_PATH plus
                // the name derived from the URL.
                for (int i = 0; i < mData.size(); i++) {
                    DownloadData data = mData.get(i);
                    if (url.equals(data.getUrlstring())) {
                        data.setStatus(3);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                Util.openFile(context, Util.DOWNLOAD_PATH + Util.getNameFromUrl(url));
        		adapter.notifyDataSetChanged();
		    }

		};
		
	};
	
	public class MyAdapter extends BaseAdapter {  
        
        private LayoutInflater mInflater;  
          
          
        public MyAdapter(Context context){  
            this.mInflater = LayoutInflater.from(context);  
        }  
  
        @Override  
        public int getCount() {  
            // The count follows the shared mData list, so every change to it is followed by
            // notifyDataSetChanged in this class.
            return mData.size();  
        }  
  
        @Override  
        public Object getItem(int arg0) {  
            return null;  
        }  
  
        @Override  
        public long getItemId(int arg0) {  
  
            return 0;  
        }  
  
        @Override  
        public View getView(final int position, View convertView, ViewGroup parent) {  
            // Views are inflated once and their child lookups cached in a ViewHolder tag, so a
            // recycled row skips findViewById.
            ViewHolder holder = null;
            if (convertView == null) {  
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.download_mgr_item, null);   
                holder.img = convertView.findViewById(R.id.logo);  
                holder.fileName = convertView.findViewById(R.id.filename);
                holder.sizeInfo = convertView.findViewById(R.id.sizeInfo);
                holder.status = convertView.findViewById(R.id.status);
                holder.pauseContinue = convertView.findViewById(R.id.pause_continue);
                
                convertView.setTag(holder);  
            }else {  
                holder = (ViewHolder)convertView.getTag();  
            }  
            
            final DownloadData data = mData.get(position); //保存网址，当按钮点击时传入，让下载器取得正在对应该网址下载的downloader实例。
            int status = data.getStatus();
            // Byte counts override the stored status; a row whose complete and file sizes are both
            // zero also shows as finished.
            if (data.getFileSize() == data.getComplete()) {
            	status = 3;
            } 
            // 1: downloading, 2: paused, 3: finished
            convertView.setOnClickListener(null);
            switch(status){
            case 1:
            	holder.img.setImageResource(R.drawable.format_unkown);
            	holder.pauseContinue.setImageResource(R.drawable.mgr_pause_icon);
            	// The pause button stops this URL's downloader, marks the row paused (2) and
            	// redraws the list.
            	holder.pauseContinue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = data.getUrlstring();
						Downloader dl = downloaders.get(url);
		    			dl.pause();
		    			data.setStatus(2);
		    			mData.set(position, data);
		    			adapter.notifyDataSetChanged();
					}
            	});
            	break;
            case 2:
            	holder.img.setImageResource(R.drawable.format_unkown);
            	holder.pauseContinue.setImageResource(R.drawable.mgr_redownload_icon);
                // Resume marks the row downloading and sends this activity an intent with the URL
                // and size. createNewDownloader then finds the existing downloader in the map and
                // calls download() on it again.
                holder.pauseContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.setStatus(1); 
                        Intent intent = new Intent(DownloadMgrActivity.this, DownloadMgrActivity.class);  
                        intent.putExtra("url", data.getUrlstring());
                        intent.putExtra("contentLength", data.getFileSize());
                        startActivity(intent); 
                        adapter.notifyDataSetChanged();
                    }
                });
            	break;
            case 3:
            	// Finished rows show the file's own icon when Util.getAppIcon returns one and fall
            	// back to the generic icon otherwise.
            	holder.pauseContinue.setImageDrawable(null);
            	Drawable drawable = Util.getAppIcon(DownloadMgrActivity.this, 
            			Util.DOWNLOAD_PATH + Util.getNameFromUrl(data.getUrlstring()));
            	if (drawable != null) {
            		holder.img.setImageDrawable(drawable);
            	} else {
            		holder.img.setImageResource(R.drawable.format_unkown);
            	}
            	// Only finished rows set a row click; a recycled view drops it above.
            	convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.openFile(DownloadMgrActivity.this, 
								Util.DOWNLOAD_PATH + Util.getNameFromUrl(data.getUrlstring()));
					}
            	});
            	holder.pauseContinue.setImageResource(R.drawable.mgr_remove);
            	// Deleting asks for confirmation first. On confirm it removes the URL's database
            	// record, drops the row from mData and refreshes the storage label.
            	holder.pauseContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setMessage("确认删除？");
                        builder.setTitle("删除");
                        builder.setPositiveButton("确认", 
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Dao dao = new Dao(v.getContext());
                                        dao.delete(data.getUrlstring());
                                        dao.closeDb();
                                        mData.remove(data);
                                        adapter.notifyDataSetChanged();
                                        usageInfoTV.setText(getUsageInfo(
                                                Environment.getExternalStorageDirectory().getPath()));
                                    }
                        });
                        
                        builder.setNegativeButton("取消",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                        }); 

                        builder.create().show();
                    }
            	});
            	break;
            }
            holder.fileName.setText(Util.getNameFromUrl(data.getUrlstring()));
            // Sizes are shown in megabytes, rounded to two decimals. For example, 1,572,864 of
            // 3,145,728 bytes gives "1.5M/3.0M", because doubleValue drops trailing zeros.
            holder.sizeInfo.setText(
                    (new BigDecimal((data.getComplete() * 1.0) / 1024 / 1024)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + 
                    "M" + "/" + 
                    new BigDecimal((data.getFileSize() * 1.0) / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "M");
            return convertView;  
        }  
    } 
	
	public final class ViewHolder{  
        public ImageView img;  
        public TextView fileName;
        public TextView sizeInfo;
        public TextView status;
        public ImageView pauseContinue;
       
    }
	
	/**
	 * Updates the row for this URL, or appends a new row with the downloader's file size and zero
	 * bytes complete when no row matches.
	 */
	private void addAndUpdateDownloadData(String url, Downloader dl) {
        int i = 0;
        for (; i < mData.size(); i++) {
            DownloadData data = mData.get(i);
            if (data.getUrlstring().equals(url)) {
                data.setComplete(dl.cmpSize);
                mData.set(i, data);
                adapter.notifyDataSetChanged();
                break;
            }
        }
        // The loop leaves i at mData.size() only when no row matched the URL.
        if (i == mData.size()) {
            DownloadData downloadData = new DownloadData(dl.fileSize, 0, url);
            mData.add(downloadData);
            adapter.notifyDataSetChanged();            
        }
	}
	
	/**
	 * Intents without a "url" extra, such as a plain launch, start nothing. A missing
	 * "contentLength" is passed on as -1.
	 */
	private void createNewDownloader(Intent intent) {
	    String dlUrl = intent.getStringExtra("url");
	    if (dlUrl != null) {
            long contentLength = intent.getLongExtra("contentLength", -1);
            Downloader downloader = downloaders.get(dlUrl);
            if (downloader == null) {
                downloader = new Downloader(dlUrl, contentLength,
                        Util.getNameFromUrl(dlUrl), this, handler);
                downloaders.put(dlUrl, downloader);
            }
            // The row is added or updated before download() starts, so the handler's progress
            // messages find a row to update.
            addAndUpdateDownloadData(dlUrl, downloader);
            downloader.download();
        }
	}
	
	/**
	 * Reports used and total space for the given path. The total is always shown in gigabytes,
	 * while the used amount is scaled by 1024 step by step to the largest unit above 1024.
	 */
	public static String getUsageInfo(String filePath) {
        StatFs statFs = new StatFs(filePath);
        long blocSize = statFs.getBlockSize(); 
        long totalBlocks = statFs.getBlockCount();
        long availaBlock = statFs.getAvailableBlocks();

        long total = totalBlocks*blocSize;  
        long avail = availaBlock*blocSize;
        String totalStr = (new BigDecimal(total * 1.0 / 1024 / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + "G";
        long used = total - avail;
        String usedStr = used + "B";
        // Trace: 5,000,000 bytes used gives "4882.81K", leaving used at 4882. The next step gives
        // "4.77M" and leaves 4, which stops the scaling. Each step divides the truncated value
        // left by the previous one.
        if (used > 1024) {
            usedStr = (new BigDecimal(used * 1.0 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + "K";
            used /= 1024;
        }
        if (used > 1024) {
            usedStr = (new BigDecimal(used * 1.0 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + "M";
            used /= 1024;
        }
        if (used > 1024) {
            usedStr = (new BigDecimal(used * 1.0 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()) + "G";
            used /= 1024;
        }
        
        return "SD卡：" + usedStr + " / " + totalStr;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The static context lets the static handler open finished files.
		context = this;
		
		setContentView(R.layout.activity_download_mgr);
		
		// Rows start from the download records that Downloader.getDownloaderInfors reads back.
		mData = Downloader.getDownloaderInfors(this);
		
		ListView listView = findViewById(R.id.downloadListView);
		
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);

		Intent intent = getIntent();
		
		// Called after the adapter exists, because addAndUpdateDownloadData notifies it.
		createNewDownloader(intent);
		
		usageInfoTV = findViewById(R.id.usageInfo);
		TextView clearAllTV = findViewById(R.id.clearAll);

		usageInfoTV.setText(getUsageInfo(Environment.getExternalStorageDirectory().getPath()));
		// Clear-all shows a toast when the list is empty; otherwise it asks for confirmation.
		clearAllTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mData.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage("确认删除？");
                    builder.setTitle("删除");
                    builder.setPositiveButton("确认", 
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pauses every known downloader, deletes all database records
                                    // and empties the list. The downloaders themselves stay in the
                                    // static map.
                                    Set<String> keys = downloaders.keySet();
                                    Iterator<String> it = keys.iterator();
                                    while (it.hasNext()) {
                                        String key = it.next();
                                        Downloader dl = downloaders.get(key);
                                        dl.pause();            
                                    }
                                    Dao dao = new Dao(v.getContext());
                                    dao.deleteAll();
                                    dao.closeDb();
                                    mData.clear();
                                    adapter.notifyDataSetChanged();
                                    usageInfoTV.setText(getUsageInfo(
                                            Environment.getExternalStorageDirectory().getPath()));
                                }
                            });
                    
                    builder.setNegativeButton("取消", 
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                  } else {
                      Toast.makeText(v.getContext(), "无下载内容清除", Toast.LENGTH_SHORT).show();
                  }
            }
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		createNewDownloader(intent);
	}
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
    }
}

/*
 * Fetches paged leaderboards and submits scores by posting JSON to a ranking server, then fills an
 * Android ListView with the results. The public builders assemble a request and call
 * sendToServerJsonObject. That method runs the HTTP POST on a worker thread while the caller polls
 * the volatile netstate flag. It then parses up to 12 rows into recvDatas, fetches each player's
 * image through hubimgdownload and posts the list and footer setup to the main looper. Tapping the
 * footer starts addrankinglist on a new thread, which requests the next 12 rows and appends them
 * to Items. Nearly all state is static and shared between the first page and later pages, and
 * setActivity must run before any request.
 */
package com.daldavel.ovensource;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.daldavel.hub.R;
import com.daldavel.ovenbreak.normal.freefull.google.cn.android.common.OvenBreakX;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one eagerly created instance, but the request state and helpers are static, so every
 * caller shares one set of ranking results.
 */
public class HubRankingControl {
	/**
	 * Host activity used for package info, views, the main looper and dialogs; it stays null until
	 * setActivity, and the request builders and UI helpers dereference it.
	 */
	static OvenBreakX activity = null;
	private static JniJsource jniJsource = null;
	private static HubRankingControl hubRankingControl = new HubRankingControl();
	public static HubRankingControl getInstance() {
		return hubRankingControl;
	}
	public void setActivity(OvenBreakX _activity) {
		activity = _activity;
	}
	
	public static String HUB_RANKING_TEST_SERVER_HTTP = "http://test-server.example/game/ranking/main.php";
	/**
	 * Endpoint that every request in this class is posted to.
	 */
	public static String HUB_RANKING_SERVER_HTTP = "http://server.example/game/ranking/main.php"; 
	
	/**
	 * Row count of the most recently parsed page, read later by the runnables posted to the main
	 * looper.
	 */
	static int ranksizetemp = 0;
	/**
	 * Parsed server reply from the worker thread; it is written before the volatile netstate
	 * write, so the polling thread sees it once it reads a nonzero state.
	 */
	static JSONObject retObject = null;
	static JSONArray retarrayranklist;
	static JSONObject retranklist = null;
	/**
	 * Rows backing the ListView adapter; the list is recreated for each first page and appended to
	 * by addrankinglist.
	 */
	static ArrayList<RecvRankingData> Items;
	/**
	 * Rows received since a builder reset it to 0, counted across appended pages; it is compared
	 * with myranking to decide whether the player's own row is shown separately.
	 */
	public static int totalranking;
	public static int myranking;
	public static String lastscore;
	public static String lastranking;
	/**
	 * Slots for the current page, allocated with 12 entries, so a reply may list at most 12 rows.
	 */
	public static RecvRankingData recvDatas[];
	static RecvRankingDataAdapter adapter;
	/**
	 * volatile because one thread writes it and another polls it.
	 */
	static volatile int netstate = 0;	// 0: not start, 1: success, 2: error	
	static JSONObject jsonObject;
	static long s_time;
	static long c_time;
	static long temphubuid;
	static String temphubusername;
	/**
	 * Number of image waits that have timed out since the last sendToServerJsonObject call; at 2,
	 * hubimgdownload stops waiting.
	 */
	static int downloadcount;
	/**
	 * 1 while the player's own row sits after the list rows, which moves the footer one position
	 * down.
	 */
	public static int myinsertstate;
	/**
	 * Offset of the next page to request, equal to the footer's list position before the own row
	 * is counted; it starts at 12 and grows by 12 per footer tap.
	 */
	static int startranking;
	
	/**
	 * Copies of the arguments of the latest sendToServerJsonObject call.
	 */
	static String type2;
	static int gameindex2;
	static String uid2;
	static int offset2;
	static int cnt2;
	static String username2;
	
	
	/**
	 * Posts jsonObject and, for ranking requests, fills the first page and rebuilds the list,
	 * returning true on success. For REQ_INSERTSCORE a result of 100 returns true at once without
	 * touching the list. A network failure shows rankingdialog, and a ranking reply with result
	 * 200 returns false. Parsing failures, such as a non-numeric uid or userrank, land in the
	 * outer catch and also return false. The caller's thread is blocked until the reply arrives.
	 */
	public static boolean sendToServerJsonObject(JSONObject jsonObject, String type, int gameindex, final String uid, int offset, int cnt, String username) {
        // 데이터를 보낸다
        // JSON으로 바꾸어서 넣는다

		type2 = type;
		gameindex2 = gameindex;
		uid2 = uid;
		offset2 = offset;
		cnt2 = cnt;
		username2 = username;
		
		int ranklistsize = 0;
        startranking = 12;
        netstate = 0;
        final RecvRankingData myrankingdata = new RecvRankingData();
		// A fresh array per call; rows already shown belong to the previous Items list, so
		// replacing the array does not change them.
		recvDatas = new RecvRankingData[12];
		showRankingProgressBar();
		downloadcount = 0;

        // Every slot gets an object so the parsing loop can assign fields into any of the 12
        // positions.
        for (int i=0; i<12; i++) {
            recvDatas[i] = new RecvRankingData();
        }
        try{
            // The POST runs on its own thread; its only outputs are retObject and netstate.
            Thread thread = new Thread(new Runnable()
            {
                public void run() {
                    // A new client per request, shut down in the finally block.
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        //URL 설정. 접속하려는 홈페이지의 주소를 입력
                        HttpPost httppost = new HttpPost(HUB_RANKING_SERVER_HTTP);
                        
                        // The body is the request JSON encoded as UTF-8, sent with a JSON content
                        // type.
                        StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
                        httppost.setEntity(se);
                        httppost.setHeader("Content-type", "application/json");

                        //Post 전송
                        HttpResponse response = httpclient.execute(httppost);
                        
                        HttpEntity entity = response.getEntity();
                        // A reply with no body counts as an error.
                        if (entity != null) {
                                String ret = EntityUtils.toString(entity);
                                retObject = new JSONObject(ret);
                                netstate = 1;
                        } else {
                        	netstate = 2;
                        }

                    } catch (Exception e) {
                    	netstate = 2;
                            e.printStackTrace();
                    } finally {
                            httpclient.getConnectionManager().shutdown();
                            // If the try block left netstate at 0, this forces it to 1 so the
                            // polling loop below can end.
                            if(netstate == 0) netstate = 1;
                    }
                }
            });
            thread.start();
            // Blocks the calling thread, checking every 20 ms, until the worker sets netstate to 1
            // or 2; interrupts are ignored, so only netstate ends the wait.
            do {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            } while (netstate < 1);
                            
            if(netstate==2) {
            	hideRankingProgressBar();
            	rankingdialog();
    			JniJsource.hubscoreupdate(100);
    			return false;
            }
    			
            // Score submission: a result of 100 counts as success and passes cnt to
            // hubscoreupdate. Any other result returns false, and neither path rebuilds the list.
            if(type=="REQ_INSERTSCORE") {
    			int iResult = retObject.getInt("result");
    			String strResult = retObject.getString("detail");
    			if(iResult==100) {
    				hideRankingProgressBar();
    				JniJsource.hubscoreupdate(cnt);
    				return true;
    			} else {
    				hideRankingProgressBar();
    				return false;
    			}
            } else if(type=="REQ_GET_TOTAL_RANKING") {
    			int iResult = retObject.getInt("result");
    			String strResult = retObject.getString("detail");
    			// A result of 200 is treated as no ranking data: the bar is hidden and false is
    			// returned.
    			if(iResult==200) {
    				hideRankingProgressBar();
    				JniJsource.hubscoreupdate(100);
    				return false;
    			}
    			retarrayranklist = retObject.getJSONArray("ranklist");
    			// The player's own entry comes from the top-level fields and is flagged with
    			// mystate 1; it may later be appended below the list.
    			myrankingdata.rank = retObject.getString("userrank");
    			// userrank must parse as an integer, or the outer catch returns false.
    			myranking = Integer.parseInt(myrankingdata.rank);
    			myrankingdata.nickname = retObject.getString("username");
    			myrankingdata.score = retObject.getString("userscore");
    			myrankingdata.country = retObject.getString("country");
    			myrankingdata.mystate = 1;
    			
    			temphubusername = myrankingdata.nickname;
    			// uid must be a numeric string here.
    			temphubuid = Long.valueOf(uid);
    			hubimgdownload(temphubusername, temphubuid);
    			
    			ranklistsize = retObject.getInt("ranklistsize");
    			// A row sharing the previous row's score shares its rank; otherwise its rank is
    			// the absolute position offset+i+1. With offset 0 and scores 500, 500, 300, the
    			// ranks are 1, 1 and 3.
    			for(int i=0; i<ranklistsize; i++) {
    				retranklist = retarrayranklist.getJSONObject(i);
    				recvDatas[i].score = retranklist.getString("score");
    				if(i!=0) {
    					if(recvDatas[i].score.equals(recvDatas[i-1].score)) {
    						recvDatas[i].rank = recvDatas[i-1].rank;
    					} else {
    						recvDatas[i].rank = Integer.toString(offset+i+1); 
    					}
    				} else {
    					recvDatas[i].rank = Integer.toString(offset+i+1); 
    				}
    				
    				recvDatas[i].nickname = retranklist.getString("username");
    				// Rows whose nickname equals the player's name get mystate 1; the match is by
    				// name, not by id.
    				if(recvDatas[i].nickname.equals(myrankingdata.nickname)) {
    					recvDatas[i].mystate = 1;
    				}
    				recvDatas[i].hubuniqueid = Long.valueOf(retranklist.getString("userid"));
    				
    				// Each row's image is fetched in turn, and a missing file can hold this thread
    				// for several seconds, as hubimgdownload waits for it.
    				temphubusername = recvDatas[i].nickname;
    				temphubuid = recvDatas[i].hubuniqueid;
    				hubimgdownload(temphubusername, temphubuid);
    				recvDatas[i].country = retranklist.getString("country");
    				// The last row's score and rank are kept so addrankinglist can carry a tie
    				// across the page boundary.
    				if(i==ranklistsize-1) {
            			lastscore = recvDatas[i].score;
            			lastranking = recvDatas[i].rank;
            		}
    				totalranking++;
    			}
    		} else if(type=="REQ_GET_INTERNAL_RANKING") {
    			int iResult = retObject.getInt("result");
    			String strResult = retObject.getString("detail");
    			if(iResult==200) {
    				hideRankingProgressBar();
    				JniJsource.hubscoreupdate(100);
    				return false;
    			}
    			retarrayranklist = retObject.getJSONArray("ranklist");
    			myrankingdata.rank = retObject.getString("userrank");
    			myranking = Integer.parseInt(myrankingdata.rank);
    			myrankingdata.nickname = retObject.getString("username");
    			myrankingdata.score = retObject.getString("userscore");
    			myrankingdata.country = retObject.getString("country");
    			myrankingdata.mystate = 1;
    			
    			temphubusername = myrankingdata.nickname;
    			temphubuid = Long.valueOf(uid);
    			hubimgdownload(temphubusername, temphubuid);
    			
    			ranklistsize = retObject.getInt("ranklistsize");
    			for(int i=0; i<ranklistsize; i++) {
    				retranklist = retarrayranklist.getJSONObject(i);
    				recvDatas[i].score = retranklist.getString("score");
    				
    				if(i!=0) {
    					if(recvDatas[i].score.equals(recvDatas[i-1].score)) {
    						recvDatas[i].rank = recvDatas[i-1].rank;
    					} else {
    						recvDatas[i].rank = Integer.toString(offset+i+1); 
    					}
    				} else {
    					recvDatas[i].rank = Integer.toString(offset+i+1); 
    				}
    				
    				recvDatas[i].nickname = retranklist.getString("username");
    				if(recvDatas[i].nickname.equals(myrankingdata.nickname)) {
    					recvDatas[i].mystate = 1;
    				}
    				recvDatas[i].hubuniqueid = Long.valueOf(retranklist.getString("userid"));
    				temphubusername = recvDatas[i].nickname;
    				temphubuid = recvDatas[i].hubuniqueid;
    				hubimgdownload(temphubusername, temphubuid);
    				
    				// In the internal ranking every row takes the player's own country instead of
    				// a per-row value.
    				recvDatas[i].country = myrankingdata.country;
    				if(i==ranklistsize-1) {
    					lastscore = recvDatas[i].score;
    					lastranking = recvDatas[i].rank;
    				}
    				totalranking++;
    			}

    		} else if(type=="REQ_GET_HUB_FRIENDS_RANKING") {
    			int iResult = retObject.getInt("result");
    			String strResult = retObject.getString("detail");
    			if(iResult==200) {
    				hideRankingProgressBar();
    				JniJsource.hubscoreupdate(100);
    				return false;
    			}
    			retarrayranklist = retObject.getJSONArray("ranklist");
    			myrankingdata.rank = retObject.getString("userrank");
    			myranking = Integer.parseInt(myrankingdata.rank);
    			myrankingdata.nickname = retObject.getString("username");
    			myrankingdata.score = retObject.getString("userscore");
    			myrankingdata.country = retObject.getString("country");
    			myrankingdata.mystate = 1;
    			
    			temphubusername = myrankingdata.nickname;
    			temphubuid = Long.valueOf(uid);
    			hubimgdownload(temphubusername, temphubuid);
    			
    			ranklistsize = retObject.getInt("ranklistsize");
    			for(int i=0; i<ranklistsize; i++) {
    				retranklist = retarrayranklist.getJSONObject(i);
    				recvDatas[i].score = retranklist.getString("score");
    				
    				if(i!=0) {
    					if(recvDatas[i].score.equals(recvDatas[i-1].score)) {
    						recvDatas[i].rank = recvDatas[i-1].rank;
    					} else {
    						recvDatas[i].rank = Integer.toString(offset+i+1); 
    					}
    				} else {
    					recvDatas[i].rank = Integer.toString(offset+i+1); 
    				}
    				
    				recvDatas[i].nickname = retranklist.getString("username");
    				if(recvDatas[i].nickname.equals(myrankingdata.nickname)) {
    					recvDatas[i].mystate = 1;
    				}
    				recvDatas[i].hubuniqueid = Long.valueOf(retranklist.getString("userid"));
    				temphubusername = recvDatas[i].nickname;
    				temphubuid = recvDatas[i].hubuniqueid;
    				hubimgdownload(temphubusername, temphubuid);
    				
    				recvDatas[i].country = retranklist.getString("country");
    				if(i==ranklistsize-1) {
    					lastscore = recvDatas[i].score;
    					lastranking = recvDatas[i].rank;
    				}
    				totalranking++;
    			}
    		}
            
            // Copied to a static so the posted runnable reads the size of this page.
            ranksizetemp = ranklistsize;
            // The list is rebuilt on the main looper because views are changed there; the runnable
            // runs after this method has moved on and reads the static state at that time.
            Handler h = new Handler(activity.getMainLooper());
  		    h. postDelayed(new Runnable() {
  		    	public void run() {
	   	            myinsertstate=0;
	           		// A new list replaces the previous one, so an earlier result set is dropped.
	           		Items = new ArrayList<RecvRankingData>();
	        		for(int i=0; i<ranksizetemp; i++) {
	        			Items.add(recvDatas[i]);
	        		}
	        		// If fewer rows have been received than the player's rank number, the player
	        		// is not among them and is appended at the end. Example: 12 rows with userrank
	        		// 40 append the row, while userrank 5 does not.
	        		if(totalranking<myranking) {
	        			myinsertstate=1;
	        			Items.add(myrankingdata);
	        		}
	      		    
	        		ListView lvRankingResult = activity.findViewById(R.id.RankingResultTable);
	        		// The adapter is kept in a static so addrankinglist can notify it after
	        		// appending.
	        		adapter = new RecvRankingDataAdapter(activity, R.layout.rank_list_row, Items);
	          		// Removing the footer first keeps a repeated load from adding a second one; it
	          		// is added back only when the page came back full with 12 rows.
	          		lvRankingResult.removeFooterView(activity.morelisttext);
	          		if(ranksizetemp==12) {
	          			lvRankingResult.addFooterView(activity.morelisttext);
	          		}
	              	lvRankingResult.setAdapter(adapter);
	              	lvRankingResult.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	              	
	              	lvRankingResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                        	// The footer sits right after the loaded rows plus the own row if
                        	// present, e.g. at position 12, or 13 with the own row.
                        	if(position==startranking+myinsertstate) {
                        		if(myinsertstate==1) {
                        			// The own row is removed before more rows arrive so it can be
                        			// appended again after them.
                        			Items.remove(startranking);
                        			myinsertstate=0;
                        		}
                        		
                        		// Captured before startranking advances, so the request asks for
                        		// the rows at the footer's old position.
                        		final int nextoffset = startranking;
                        		// Runs on a new thread because addrankinglist blocks while it
                        		// polls the server.
                        		new Thread(new Runnable() {
                        			public void run() {
                        				addrankinglist(jsonObject, type, gameindex, uid, nextoffset, cnt, username);
                        			}
                        		}).start();
                        		startranking+=12;
                    		}
                        }
              	    });
	               lvRankingResult.setVisibility(View.VISIBLE);
  		    	}
  		    }, 0L);
            
            JniJsource.hubscoreupdate(100);
		} catch (Exception e) {
			JniJsource.hubscoreupdate(100);
                e.printStackTrace();
			hideRankingProgressBar();
			return false;
        }
		JniJsource.hubscoreupdate(100);
		hideRankingProgressBar();
		return true;
	}
	
	/**
	 * Submits a score. type, ver, lang and appid go in clear, while appver, gameindex, uid, did,
	 * sessionkey and score are serialized, encrypted with MCrypt and sent as a hex string under
	 * data. A JSONException is printed and the partly built object is still sent, and the result
	 * of sendToServerJsonObject is discarded.
	 */
	public void gamescoreupdate(String uid, String did, String sessionkey, int score, int gameindex, String username, int cnt) {
		JSONObject jsonObject;
		JSONObject jsonCrypt;
		
		
		try {
				String appid = activity.getPackageName();
				String appversion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                jsonObject = new JSONObject();
                jsonCrypt = new JSONObject();
                
                MCrypt mcrypt = new MCrypt();
                try {
                        jsonObject.put("type", "REQ_INSERTSCORE");
                        jsonObject.put("ver", "1.0.0");
                        jsonObject.put("lang", "eng");
                        jsonObject.put("appid", appid);
                        jsonCrypt.put("appver", appversion);
                        jsonCrypt.put("gameindex", gameindex);
                        jsonCrypt.put("uid", uid);
                        jsonCrypt.put("did", did);
                        jsonCrypt.put("sessionkey", sessionkey);
                        jsonCrypt.put("score", score);
                        jsonObject.put("data", MCrypt.bytesToHex(mcrypt.encrypt(jsonCrypt.toString())));
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                
                sendToServerJsonObject(jsonObject, "REQ_INSERTSCORE", gameindex, uid, 0, cnt, username);

		}catch (Exception e){
				e.printStackTrace();
		}
	}
	
	/**
	 * Requests the internal ranking page at offset; resetting totalranking to 0 starts a fresh
	 * count for the own-row check. The request is stored in the static jsonObject field, while the
	 * other builders use a local.
	 */
	public void getinternalranking(String uid, int offset, int cnt, String username) {

		try {
				String appversion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                jsonObject = new JSONObject();
                
                try {
                        jsonObject.put("type", "REQ_GET_INTERNAL_RANKING");
                        jsonObject.put("ver", "1.0.0");
                        jsonObject.put("lang", "eng");
                        jsonObject.put("uid", uid);
                        jsonObject.put("offset", offset);
                        jsonObject.put("cnt", cnt);
                        jsonObject.put("appver", appversion);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                totalranking = 0;
                sendToServerJsonObject(jsonObject, "REQ_GET_INTERNAL_RANKING", 0, uid, offset, cnt, username);
		} catch (Exception e) {
                    e.printStackTrace();
        }
	}
	
	/**
	 * Requests a total ranking page; it sends no appid or gameindex and passes gameindex 0.
	 */
	public void gettotalranking(String uid, int offset, int cnt, String username) {
		JSONObject jsonObject;

		try {
				String appversion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                jsonObject = new JSONObject();
                
                try {
                        jsonObject.put("type", "REQ_GET_TOTAL_RANKING");
                        jsonObject.put("ver", "1.0.0");
                        jsonObject.put("lang", "eng");
                        jsonObject.put("uid", uid);
                        jsonObject.put("offset", offset);
                        jsonObject.put("cnt", cnt);
                        jsonObject.put("appver", appversion);
                } catch (JSONException e) {
                       e.printStackTrace();
                }
                totalranking = 0;
                sendToServerJsonObject(jsonObject, "REQ_GET_TOTAL_RANKING", 0, uid, offset, cnt, username);
		} catch (Exception e) {
                     e.printStackTrace();
       }
	}
	
	
	/**
	 * Requests the friends ranking, the only ranking request that also carries appid and
	 * gameindex.
	 */
	public void gethubfriendsranking(int gameindex, String uid, int offset, int cnt, String username) {
		JSONObject jsonObject;

		try {
				String appversion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
				String appid = activity.getPackageName();
                jsonObject = new JSONObject();
                
                try {
                        jsonObject.put("type", "REQ_GET_HUB_FRIENDS_RANKING");
                        jsonObject.put("ver", "1.0.0");
                        jsonObject.put("lang", "eng");
                        jsonObject.put("appid", appid);
                        jsonObject.put("gameindex", gameindex);
                        jsonObject.put("uid", uid);
                        jsonObject.put("offset", offset);
                        jsonObject.put("cnt", cnt);
                        jsonObject.put("appver", appversion);
                } catch (JSONException e) {
                       e.printStackTrace();
                }
                totalranking = 0;
                sendToServerJsonObject(jsonObject, "REQ_GET_HUB_FRIENDS_RANKING", gameindex, uid, offset, cnt, username);

		} catch (Exception e) {
                     e.printStackTrace();
       }
	}
	
	/**
	 * Fetches the page at offset with the first page's request, on the footer-tap thread, and
	 * appends its rows to Items. It relies on state from the first page: Items and adapter must
	 * exist and lastscore must be set. Failures show the dialog or return quietly, and no progress
	 * bar is shown.
	 */
	public static void addrankinglist(JSONObject jsonObject, String type, int gameindex, String uid, int offset, int cnt, String username) {
        final RecvRankingData myrankingdata = new RecvRankingData();
		recvDatas = new RecvRankingData[12];
		
		int ranklistsize = 0;
		try {
			// Only the offset changes; every other request field is reused from the first page.
			jsonObject.put("offset", offset);
		} catch (JSONException e) {
           e.printStackTrace();
		}
		// Reset before the worker starts so the wait below does not see the previous request's
		// state.
		netstate=0;
		for (int i=0; i<12; i++) {
            recvDatas[i] = new RecvRankingData();
        }
        try{
            Thread thread = new Thread(new Runnable()
            {
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        //URL 설정. 접속하려는 홈페이지의 주소를 입력
                        HttpPost httppost = new HttpPost(HUB_RANKING_SERVER_HTTP);
                        
                        StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
                        httppost.setEntity(se);
                        httppost.setHeader("Content-type", "application/json");

                        //Post 전송
                        HttpResponse response = httpclient.execute(httppost);
                        
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                                String ret = EntityUtils.toString(entity);
                                retObject = new JSONObject(ret);
                                netstate = 1;
                        } else {
                        	netstate = 2;
                        }

                    } catch (Exception e) {
                    	netstate = 2;
                        e.printStackTrace();
                    } finally {
                        httpclient.getConnectionManager().shutdown();
                        if(netstate==0) {
                        	netstate = 1;
                        }
                    }
                }
            });
            thread.start();
            do {
                try {
                   Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            } while (netstate < 1);
            
            // A network failure shows the error dialog and appends nothing.
            if(netstate==2) {
            	rankingdialog();
    			JniJsource.hubscoreupdate(100);
    			return;
            }
			if(type=="REQ_GET_TOTAL_RANKING") {
    			int iResult = retObject.getInt("result");
    			String strResult = retObject.getString("detail");
    			if(iResult==200) {
    				JniJsource.hubscoreupdate(100);
    				return;
    			}
    			myrankingdata.rank = retObject.getString("userrank");
    			myranking = Integer.parseInt(myrankingdata.rank);
    			myrankingdata.nickname = retObject.getString("username");
    			myrankingdata.score = retObject.getString("userscore");
    			myrankingdata.country = retObject.getString("country");
    			myrankingdata.mystate = 1;
    			
    			retarrayranklist = retObject.getJSONArray("ranklist");
    			ranklistsize = retObject.getInt("ranklistsize");
    			for(int i=0; i<ranklistsize; i++) {
    				retranklist = retarrayranklist.getJSONObject(i);
    				recvDatas[i].score = retranklist.getString("score");
    				
    				if(i!=0) {
    					if(recvDatas[i].score.equals(recvDatas[i-1].score)) {
    						recvDatas[i].rank = recvDatas[i-1].rank;
    					} else {
    						recvDatas[i].rank = Integer.toString(offset+i+1); 
    					}
    				} else if(lastscore.equals(recvDatas[i].score)) {
    					recvDatas[i].rank = lastranking;
    				} else {
    					recvDatas[i].rank = Integer.toString(offset+i+1); 
    				}
    				
    				recvDatas[i].nickname = retranklist.getString("username");
    				if(recvDatas[i].nickname.equals(myrankingdata.nickname)) {
    					recvDatas[i].mystate = 1;
    				}
    				recvDatas[i].hubuniqueid = Long.valueOf(retranklist.getString("userid"));
    				temphubusername = recvDatas[i].nickname;
    				temphubuid = recvDatas[i].hubuniqueid;
    				hubimgdownload(temphubusername, temphubuid);
    				recvDatas[i].country = retranklist.getString("country");
    				if(i==ranklistsize-1) {
            			lastscore = recvDatas[i].score;
            			lastranking = recvDatas[i].rank;
            		}
    				totalranking++;
    			}
    		} else if(type=="REQ_GET_INTERNAL_RANKING") {
    			int iResult = retObject.getInt("result");
    			String strResult = retObject.getString("detail");
    			if(iResult==200) {
    				JniJsource.hubscoreupdate(100);
    				return;
    			}
    			myrankingdata.rank = retObject.getString("userrank");
    			myranking = Integer.parseInt(myrankingdata.rank);
    			myrankingdata.nickname = retObject.getString("username");
    			myrankingdata.score = retObject.getString("userscore");
    			myrankingdata.country = retObject.getString("country");
    			myrankingdata.mystate = 1;
    			
    			retarrayranklist = retObject.getJSONArray("ranklist");
    			ranklistsize = retObject.getInt("ranklistsize");
    			for(int i=0; i<ranklistsize; i++) {
    				retranklist = retarrayranklist.getJSONObject(i);
    				recvDatas[i].score = retranklist.getString("score");
    				
    				if(i!=0) {
    					if(recvDatas[i].score.equals(recvDatas[i-1].score)) {
    						recvDatas[i].rank = recvDatas[i-1].rank;
    					} else {
    						recvDatas[i].rank = Integer.toString(offset+i+1); 
    					}
    				} else if(lastscore.equals(recvDatas[i].score)) {
    					recvDatas[i].rank = lastranking;
    				} else {
    					recvDatas[i].rank = Integer.toString(offset+i+1); 
    				}
    				
    				recvDatas[i].nickname = retranklist.getString("username");
    				if(recvDatas[i].nickname.equals(myrankingdata.nickname)) {
    					recvDatas[i].mystate = 1;
    				}
    				recvDatas[i].hubuniqueid = Long.valueOf(retranklist.getString("userid"));
    				temphubusername = recvDatas[i].nickname;
    				temphubuid = recvDatas[i].hubuniqueid;
    				hubimgdownload(temphubusername, temphubuid);
    				
    				// Every row takes the top-level country here, matching the first internal
    				// page, which uses the player's country.
    				recvDatas[i].country = retObject.getString("country");
    				
    				if(i==ranklistsize-1) {
    					lastscore = recvDatas[i].score;
    					lastranking = recvDatas[i].rank;
    				}
    				totalranking++;
    			}
    		} else if(type=="REQ_GET_HUB_FRIENDS_RANKING") {
    			int iResult = retObject.getInt("result");
    			String strResult = retObject.getString("detail");
    			if(iResult==200) {
    				JniJsource.hubscoreupdate(100);
    				return;
    			}
    			myrankingdata.rank = retObject.getString("userrank");
    			myranking = Integer.parseInt(myrankingdata.rank);
    			myrankingdata.nickname = retObject.getString("username");
    			myrankingdata.score = retObject.getString("userscore");
    			myrankingdata.country = retObject.getString("country");
    			myrankingdata.mystate = 1;
    			
    			retarrayranklist = retObject.getJSONArray("ranklist");
    			ranklistsize = retObject.getInt("ranklistsize");
    			for(int i=0; i<ranklistsize; i++) {
    				retranklist = retarrayranklist.getJSONObject(i);
    				recvDatas[i].score = retranklist.getString("score");
    				
    				if(i!=0) {
    					if(recvDatas[i].score.equals(recvDatas[i-1].score)) {
    						recvDatas[i].rank = recvDatas[i-1].rank;
    					} else {
    						recvDatas[i].rank = Integer.toString(offset+i+1); 
    					}
    				} else if(lastscore.equals(recvDatas[i].score)) {
    					recvDatas[i].rank = lastranking;
    				} else {
    					recvDatas[i].rank = Integer.toString(offset+i+1); 
    				}
    				
    				recvDatas[i].nickname = retranklist.getString("username");
    				if(recvDatas[i].nickname.equals(myrankingdata.nickname)) {
    					recvDatas[i].mystate = 1;
    				}
    				recvDatas[i].hubuniqueid = Long.valueOf(retranklist.getString("userid"));
    				temphubusername = recvDatas[i].nickname;
    				temphubuid = recvDatas[i].hubuniqueid;
    				hubimgdownload(temphubusername, temphubuid);
    				
    				recvDatas[i].country = retranklist.getString("country");
    				if(i==ranklistsize-1) {
    					lastscore = recvDatas[i].score;
    					lastranking = recvDatas[i].rank;
    				}
    				totalranking++;
    			}
    		}
            
            ranksizetemp = ranklistsize;
            Handler h = new Handler(activity.getMainLooper());
            // Runs on the main looper; it appends to the Items list created by the first page and
            // tells the existing adapter to redraw.
            h.postDelayed(new Runnable() {
            	public void run() {
            for(int i=0; i<ranksizetemp; i++) {
				Items.add(recvDatas[i]);
			}
    		
    		// Same own-row check as the first page, with totalranking now counting the rows of all
    		// loaded pages.
    		if(totalranking<myranking) {
            	myinsertstate=1;
    			Items.add(myrankingdata);
            }
    		
    		adapter.notifyDataSetChanged();
    		
    		ListView lvRankingResult = activity.findViewById(R.id.RankingResultTable);
    		// The footer stays only if this page was full and its offset is below 112. Offsets
    		// grow by 12, so the footer is removed after the page at offset 120, capping the list
    		// at 132 rows reached through the footer.
    		if(ranksizetemp==12 && offset<112) {
    		} else {
    			lvRankingResult.removeFooterView(activity.morelisttext);
    		}
            	}
            }, 0L);
            
            JniJsource.hubscoreupdate(100);
		} catch (Exception e) {
			JniJsource.hubscoreupdate(100);
                e.printStackTrace();
        }
		JniJsource.hubscoreupdate(100);
	}
	
	
	/**
	 * Posted with no delay to the main looper, so the bar changes after the caller continues; show
	 * and hide take effect in the order they were posted.
	 */
	public static void hideRankingProgressBar() {
	    Handler h = new Handler(activity.getMainLooper());
	        h. postDelayed(new Runnable() {
	        	public void run() {
	        		ProgressBar bar = activity.findViewById(R.id.RankingResultProgressBar);
	        		bar.setVisibility(View.GONE);
	            }
            }, 0L);
    }
	
	public static void showRankingProgressBar() {
	    Handler h = new Handler(activity.getMainLooper());
		h. postDelayed(new Runnable() {
	        public void run() {
	        	ProgressBar bar = activity.findViewById(R.id.RankingResultProgressBar);
	        	bar.setVisibility(View.VISIBLE);
            }
        }, 0L);
    }
	
	/**
	 * Makes sure the player's image file exists in the app data directory, downloading it through
	 * JniJsource when missing. It blocks until the download reports done, the wait times out, or
	 * the timeout limit has been reached.
	 */
	public static void hubimgdownload(final String dusername, final long duid) {
		// The file name is the username with a .hub suffix.
		final File file = new File("/data/data/" + activity.getPackageName() + "/" + dusername + ".hub");
		try {
			String basePath = new File("/data/data/" + activity.getPackageName()).getCanonicalPath();
			// Names that resolve outside the package directory, such as ones containing ../, are
			// rejected before any download.
			if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		s_time = System.currentTimeMillis();
    	if(!file.exists()) { // 이미지파일이 없을경우 다운로드
    		// Reset before starting so the loop waits for this download to report 1.
    		OvenBreakX.hubuserimgstate = 0;
    		Thread thread = new Thread(new Runnable(){
    		public void run() {
    			JniJsource.gethubuserimage(dusername, duid);
    		}});
    		thread.start();
            do {
            	// After two timeouts the loop exits at once; the download thread is still started
            	// but not waited for.
            	if(downloadcount>=2) {
            		break;
            	}
            	c_time = System.currentTimeMillis();
            	// Elapsed time in whole seconds, truncating each timestamp separately, so d_time >
            	// 5 means at least 6 and a wait lasts between about 5 and 6 seconds. Example:
            	// s_time 10999 ms gives 10 and c_time 16000 ms gives 16, a difference of 6 after
            	// only 5001 ms.
            	long d_time = c_time/1000 - s_time/1000;
            	
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                
                if(d_time>5) {
                	downloadcount++;
                	break;
                }
            } while (OvenBreakX.hubuserimgstate != 1);
    	} else {
    		// For an existing file, hubimageinfosave receives the static temphubusername, which
    		// every caller in this class sets to dusername just before the call.
    		JniJsource.hubimageinfosave(temphubusername);
    	}
	}
	
	/**
	 * Shows a network error alert, built and shown on the main looper.
	 */
	public static void rankingdialog() {
		Handler h = new Handler(activity.getMainLooper());
		h.postDelayed(new Runnable() {
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
	        	bld.setIcon(R.drawable.alert_dialog_icon);
	        	bld.setTitle("Error");
	        	bld.setMessage(R.string.alert_dialog_hub_net_err);
	        	bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        }
	        	});
	        	
	        	bld.setOnKeyListener(new DialogInterface.OnKeyListener() {
			        public boolean onKey(final DialogInterface dialog, final int keyCode,
			                final KeyEvent event) {
			            // Consuming the search, menu and back keys keeps the alert open until Ok
			            // is pressed.
			            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			                return true;
			            }
			            return false;
			        }
			    });
	        	bld.show();
           }
	    }, 0);
	}
}

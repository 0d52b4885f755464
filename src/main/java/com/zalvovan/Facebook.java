package com.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.facebook.FacebookImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static front end over FacebookImpl. Each request method keeps the same order: log the call, look
 * up the current activity, answer at once if there is none, otherwise wrap the listener so the
 * result is logged and then delivered on the UI thread.
 */
public class Facebook {
	private static final String TAG = Facebook.class.getName();
	public final static String CHANNEL_NAME = "Facebook";
	/**
	 * Null until addPermissions is called; it holds the caller's list itself, so later changes to
	 * that list are seen here.
	 */
	public static List<String> facebookPermissions = null;

	// =============================================================================
	// Declare Type
	// =============================================================================

	/**
	 * Facebook 프로파일을 가지고 있는 클래스
	 */
	public static class FacebookProfile {

		/**
		 * LARGE and SMALL fill the second placeholder of FACEBOOK_PICTURE_URL.
		 */
		private final String LARGE = "large";
		private final String SMALL = "small";
		/**
		 * A profile made by the no-argument constructor starts with empty strings rather than
		 * null; the setters and the three-argument constructor store null as given.
		 */
		private String playerID = new String();
		private String facebookID = new String();
		private String name = new String();
		private String profileImageURL;
		private String profileThumbnailImageURL;
		/**
		 * The first %s takes facebookID, the second LARGE or SMALL.
		 */
		private static final String FACEBOOK_PICTURE_URL = "https://graph.facebook.com/%s/picture?type=%s";

		public FacebookProfile() {
		}

		public FacebookProfile(String playerID, String facebookID, String name) {
			this.playerID = playerID;
			this.facebookID = facebookID;
			this.name = name;
		}

		/**
		 * Player ID 정보를 셋팅하는 함수
		 *
		 * @param playerID Player ID
		 */
		public void setPlayerID(String playerID) {
			this.playerID = playerID;
		}

		/**
		 * 플레이어 아이디 값 반환
		 *
		 * @return playerID 플레이어 아이디
		 */
		public String getPlayerID() {
			return playerID;
		}

		/**
		 * Facebook ID 정보를 셋팅하는 함수
		 *
		 * @param userID Facebook ID
		 */
		public void setFacebookID(String userID) {
			this.facebookID = userID;
		}

		/**
		 * 페이스북 아이디 반환
		 *
		 * @return facebookID 페이스북 아이디
		 */
		public String getFacebookID() {
			return facebookID;
		}

		/**
		 * 이름(닉네임)을 셋팅하는 함수
		 *
		 * @param name 이름
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * 이름 반환
		 *
		 * @return name 이름
		 */
		public String getName() {
			return name;
		}

		/**
		 * Built on first call and cached, so a later setFacebookID does not change it. With an
		 * empty facebookID a URL is still built, whereas getProfileImageURL(boolean) returns null.
		 */
		public String getProfileImageURL() {
			if(profileImageURL == null) {
				profileImageURL = String.format(FACEBOOK_PICTURE_URL, facebookID, LARGE);
			}
			return profileImageURL;
		}

		/**
		 * Cached the same way as getProfileImageURL(), with SMALL as the size.
		 */
		public String getProfileThumbnailImageURL() {
			if(profileThumbnailImageURL == null) {
				profileThumbnailImageURL = String.format(FACEBOOK_PICTURE_URL, facebookID, SMALL);
			}
			return profileThumbnailImageURL;
		}

		/**
		 * Facebook Profile 이미지 가져오기
		 *
		 * @param isThumbnail boolean
		 * @return Facebook 대표 image, Facebook ID 값이 없을 경우 null 반환
		 */
		public String getProfileImageURL(boolean isThumbnail) {
			if (TextUtils.isEmpty(facebookID)) {
				return null;
			}
			if (isThumbnail) {
				return String.format(FACEBOOK_PICTURE_URL, facebookID, SMALL);
			} else {
				return String.format(FACEBOOK_PICTURE_URL, facebookID, LARGE);
			}
		}

		/**
		 * FacebookProfile의 값을 문자열로 출력
		 *
		 * @return Format playerID, facebookID, name, profile Image URL, profile Thumbnail Image URL
		 */
		@Override
		public String toString() {
			// Calls the caching getters, so printing a profile fixes both cached image URLs for
			// its current facebookID.
			return new StringBuffer().append("FacebookProfile{").append("playerID=").append(playerID).append(",").append("facebookID=")
					.append(facebookID).append(",").append("name=").append(name).append(",").append("profileImageURL=")
					.append(getProfileImageURL()).append(",").append("profileThumbnailImageURL=")
					.append(getProfileThumbnailImageURL()).append("}").toString();
		}
	}

	/**
	 * Facebook의 프로파일 정보를 요청하면 결과가 반환되는 리스너
	 */
	public interface RequestMyProfileListener {

		/**
         * request 결과를 받는 콜백 함수
         * @param result request 결과 값 정보를 가지고 있는 객체
         * @param profile Facebook 프로파일을 가지고 있는 클래스
         */
		void onReceived(Result result, FacebookProfile profile);
	}

	/**
	 * 자신의 Facebook 프로파일을 비동기적 방식으로 얻어 오는 함수
	 * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
	 */
	public static void requestMyProfile(final RequestMyProfileListener listener) {
		String parameters = "Parameters" + "\n" + "listener : " + listener;
		Log.APICalled("void Facebook.requestMyProfile()", parameters);
		Log.d(TAG, parameters);

		// The activity is captured here because the wrapped listener needs it later for
		// runOnUiThread, and the same activity is used even if another one becomes current before
		// the result arrives.
		final Activity activity = ActivityManager.getInstance().getActivity();
		// With no activity the listener is called at once on the caller's thread, not posted to
		// the UI thread, with result code 196610 and an empty profile. Every request method below
		// answers a missing activity with the same code, synchronously.
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			final FacebookProfile profile = new FacebookProfile();
			String callback = result + "\n" + "profile : " + profile;
			Log.d(TAG, "requestMyProfile_callback " + callback);
			Log.APICallback("void Facebook.requestMyProfile()", callback);
			if (listener != null) {
				listener.onReceived(result, new FacebookProfile());
			}
			return;
		}

		// The result is logged even when listener is null; only delivery is skipped.
		RequestMyProfileListener inListener = new RequestMyProfileListener() {
			
			@Override
			public void onReceived(final Result result, final FacebookProfile profile) {
				String callback = result + "\n" + "profile : " + profile;
				Log.d(TAG, "requestMyProfile_callback " + callback);
				Log.APICallback("void Facebook.requestMyProfile()", callback);

				if (listener != null) {
					// Delivery goes through the captured activity, so the caller's listener runs
					// on its UI thread whichever thread FacebookImpl calls back on.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onReceived(result, profile);
						}
					});
				}
			}
		};

		FacebookImpl.getInstance().requestMyProfile(inListener);
    }
	
	/**
     * Facebook의 친구 목록을 요청하면 결과가 반환되는 리스너
     */
	public interface RequestFriendsListener {
		/**
         * 친구 목록을 가져오는 함수
         * 
         * @param result request 결과 값 정보를 가지고 있는 객체
         * @param facebookProfileList FacebookProfile 배열 객체
         */
		void onReceived(Result result, List<FacebookProfile> facebookProfileList);
	}

	/**
     * 친구 목록들을 비동기적으로 얻어오는 함수
     * 
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void requestFriends(final RequestFriendsListener listener) {
		String parameters = "Parameters" + "\n" + "listener : " + listener;
		Log.APICalled("void Facebook.requestFriends()", parameters);
		Log.d(TAG, parameters);

		// Same flow as requestMyProfile; on a missing activity the listener gets a new empty list.
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			final List<FacebookProfile> facebookProfileList = new ArrayList<FacebookProfile>();
			String callback = result + "\n" + "facebookProfileList : " + facebookProfileList;
			Log.d(TAG, "requestFriends_callback " + callback);
			Log.APICallback("void Facebook.requestFriends()", callback);
			if (listener != null) {
				listener.onReceived(result, new ArrayList<FacebookProfile>());
			}
			return;
		}

		RequestFriendsListener inListener = new RequestFriendsListener() {

			@Override
			public void onReceived(final Result result, final List<FacebookProfile> facebookProfileList) {
				String callback = result + "\n" + "facebookProfileList : " + facebookProfileList;
				Log.d(TAG, "requestFriends_callback " + callback);
				Log.APICallback("void Facebook.requestFriends()", callback);

				if (listener != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onReceived(result, facebookProfileList);
						}
					});
				}
			}
		};

		FacebookImpl.getInstance().requestFBFriends(inListener);
	}

	/**
     * Facebook의 친구를 초대하면 결과가 반환되는 리스너
     */
	public interface InviteFriendsListener {
		/**
         * 친구 초대 결과를 받는 함수
         * 
         * @param result request 결과 값 정보를 가지고 있는 객체
         * @param facebookIDList Facebook ID를 담고 있는 리스트
         */
		void onInvite(Result result, List<String> facebookIDList);
	}

	/**
     * 비동기적으로 친구 초대를 함
     * 
     * @param message Invite 메시지
     * @param title Invite 대화창 타이틀
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void inviteFriends(String message, String title, final InviteFriendsListener listener) {
		String parameters = "Parameters" + "\n" 
				+ "message : " + message + "\n" 
				+ "title : " + title + "\n" 
				+ "listener : " + listener;
		Log.APICalled("void Facebook.inviteFriends()", parameters);
		Log.d(TAG, parameters);

		// Same flow; message and title reach FacebookImpl unchanged and are not checked here.
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			final List<String> facebookIDList = new ArrayList<String>();
			String callback = result + "\n" + "facebookIDList : " + facebookIDList;
			Log.d(TAG, "inviteFriends_callback " + callback);
			Log.APICallback("void Facebook.inviteFriends()", callback);
			if (listener != null) {
				listener.onInvite(result, new ArrayList<String>());
			}
			return;
		}

		InviteFriendsListener inListener = new InviteFriendsListener() {
			@Override
			public void onInvite(final Result result, final List<String> facebookIDList) {
				String callback = result + "\n" + "facebookIDList : " + facebookIDList;
				Log.d(TAG, "inviteFriends_callback " + callback);
				Log.APICallback("void Facebook.inviteFriends()", callback);

				if (listener != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onInvite(result, facebookIDList);
						}
					});
				}
			}
		};

		FacebookImpl.getInstance().inviteFriends(message, title, inListener);
	}

	/**
     * 초대한 사용자 정보를 가져오면 결과가 반환되는 리스너
     */
	public interface RequestInvitersListener {
		/**
         * Facebook에게 초대 받은 사용자 정보를 받음 
         * 
         * @param result request 결과 값 정보를 가지고 있는 객체
         * @param inviterFacebookProfileList Facebook 사용자 정보 Array로 이루어진 리스트
         */
		void onReceived(Result result, List<FacebookProfile> inviterFacebookProfileList);
	}

	/**
     * Facebook에게 초대 받은 사용자 정보를 가져 온다. 
     * 
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void requestInviters(final RequestInvitersListener listener) {
		String parameters = "Parameters" + "\n" + "listener : " + listener;
		Log.APICalled("void Facebook.requestInviters()", parameters);
		Log.d(TAG, parameters);

		// Same flow as requestFriends, answering a missing activity with an empty list.
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			final List<FacebookProfile> inviterFacebookProfileList = new ArrayList<FacebookProfile>();
			String callback = result + "\n" + "inviterFacebookProfileList : " + inviterFacebookProfileList;
			Log.d(TAG, "requestInviters_callback " + callback);
			Log.APICallback("void Facebook.requestInviters()", callback);
			if (listener != null) {
				listener.onReceived(result, new ArrayList<FacebookProfile>());
			}
			return;
		}

		RequestInvitersListener inListener = new RequestInvitersListener() {

			@Override
			public void onReceived(final Result result, final List<FacebookProfile> inviterFacebookProfileList) {
				String callback = result + "\n" + "inviterFacebookProfileList : " + inviterFacebookProfileList;
				Log.d(TAG, "requestInviters_callback " + callback);
				Log.APICallback("void Facebook.requestInviters()", callback);

				if (listener != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onReceived(result, inviterFacebookProfileList);
						}
					});
				}
			}
		};

		FacebookImpl.getInstance().requestInviters(inListener);
	}

	/**
     * deleteInviters의 결과를 받는 리스너
     */
	public interface DeleteInvitersListener {
		/**
         * Facebook에게 초대 받은 사용자 삭제를 요청 
         * 
         * @param result request 결과 값 정보를 가지고 있는 객체
         */
		void onDelete(Result result);
	}

	/**
     * Request Invitation List에서 사용자를 비동기적으로 삭제 
     * 
     * @param playerIDList Facebook 플레이어 ID List
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void deleteInviters(List<String> playerIDList, final DeleteInvitersListener listener) {
		String parameters = "Parameters" + "\n" + "playerIDList : " + playerIDList + "\n" + "listener : " + listener;
		Log.APICalled("void Facebook.deleteInviters()", parameters);
		Log.d(TAG, parameters);

		// Same flow; playerIDList is forwarded as given, and null or empty is not rejected here.
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			String callback = result.toString();
			Log.d(TAG, "deleteInvitersListener_callback " + callback);
			Log.APICallback("void Facebook.deleteInviters()", callback);
			if (listener != null) {
				listener.onDelete(result);
			}
			return;
		}

		DeleteInvitersListener inListener = new DeleteInvitersListener() {
			
			@Override
			public void onDelete(final Result result) {
				String callback = result.toString();
				Log.d(TAG, "deleteInvitersListener_callback " + callback);
				Log.APICallback("void Facebook.deleteInviters()", callback);

				if (listener != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onDelete(result);
						}
					});
				}
			}
		};

		FacebookImpl.getInstance().deleteInviters(playerIDList, inListener);
	}

	/**
     * PostPhoto의 결과를 받는 리스너
     */
	public interface PostPhotoListener {
		/**
         * Facebook에게 Photo 업데이트
         * 
         * @param result request 결과 값 정보를 가지고 있는 객체
         */
		void onPost(Result result);
	}

	/**
     * 사용자의 Feeds에 해당 이미지/message로 업데이트
     * 
     * @param message 업로드한 message
     * @param image 업로드한 image
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void postPhoto(String message, Bitmap image, final PostPhotoListener listener) {
		String parameters = "Parameters" + "\n" + "message : " + message + "\n" + "image : " + image + "\n" + "listener : " + listener;
		Log.APICalled("void Facebook.postPhoto()", parameters);
		Log.d(TAG, parameters);

		// Same flow; the Bitmap is forwarded as is, and only its toString text goes into the log.
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			String callback = result.toString();
			Log.d(TAG, "postPhoto_callback " + callback);
			Log.APICallback("void Facebook.postPhoto()", callback);
			if (listener != null) {
				listener.onPost(result);
			}
			return;
		}

		PostPhotoListener inListener = new PostPhotoListener() {

			@Override
			public void onPost(final Result result) {
				String callback = result.toString();
				Log.d(TAG, "postPhoto_callback " + callback);
				Log.APICallback("void Facebook.postPhoto()", callback);

				if (listener != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onPost(result);
						}
					});
				}
			}
		};

		FacebookImpl.getInstance().postPhoto(message, image, inListener);
	}

	/**
     * PostFeed의 결과를 받는 리스너
     */
	public interface PostStatusUpdateListener {
		/**
         * Facebook에게 Feed Post
         * 
         * @param result request 결과 값 정보를 가지고 있는 객체
         */
		void onPost(Result result);
	}

	/**
     * 사용자의 Feed에 게시.
     * 
     * @param name 표시하는 App name
     * @param picture UI에 표시되는 Image(Feed에 사용된다)
     * @param link link 대상
     * @param caption Link 대상에 표시되는 애플리케이션 이름 위에 caption을 렌더링
     * @param description 링크 아래에 표시
     * @param extras 문자열 키와 값을 가지는 추가 정보
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void postStatusUpdate(final String name, final String picture, final String link, String caption, String description, Map<String, String> extras,
			final PostStatusUpdateListener listener) {
		// This overload and the one taking message both have seven parameters, differing only at
		// the sixth (Map here, String there), so a literal null in that position does not compile
		// without a cast.
		String parameters = "Parameters" + "\n" + "name : " + name + "\n" + "picture : " + picture + "\n" + "link : " + link + "\n" + "caption : " + caption + "\n" + "description : " + description + "\n" + "extras : " + extras + "\n" + "listener : "
				+ listener;
		Log.APICalled("void Facebook.postStatusUpdate()", parameters);
		Log.d(TAG, parameters);

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			String callback = result.toString();
			Log.d(TAG, "postStatusUpdate_callback " + callback);
			Log.APICallback("void Facebook.postStatusUpdate()", callback);
			if (listener != null) {
				listener.onPost(result);
			}
			return;
		}

		PostStatusUpdateListener inListener = new PostStatusUpdateListener() {

			@Override
			public void onPost(final Result result) {
				String callback = result.toString();
				Log.d(TAG, "postStatusUpdate_callback " + callback);
				Log.APICallback("void Facebook.postStatusUpdate()", callback);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
			}
		};

		FacebookImpl.getInstance().postStatusUpdate(name, picture, link, caption, description, extras, inListener);
	}

	/**
     * 사용자의 Feed에 게시.
     * 
     * @param message 글
     * @param name 표시하는 App name
     * @param picture UI에 표시되는 Image(Feed에 사용된다)
     * @param link link 대상
     * @param caption Link 대상에 표시되는 애플리케이션 이름 위에 caption을 렌더링
     * @param description 대상 링크의 소개를 변경
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void postStatusUpdate(final String message, final String name, final String picture, final String link, final String caption, final String description, final PostStatusUpdateListener listener) {
		// Same flow as the overload with extras; a literal null sixth argument needs a cast to
		// pick this overload.
		String parameters = "Parameters" + "\n" + "message : " + message + "\n" + "name : " + name + "\n" + "picture : " + picture + "\n" + "link : " + link + "\n" + "caption : " + caption + "\n" + "description : " + description + "\n" + "listener : "
				+ listener;
		Log.APICalled("void Facebook.postStatusUpdate()", parameters);
		Log.d(TAG, parameters);

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			String callback = result.toString();
			Log.d(TAG, "postStatusUpdate_callback " + callback);
			Log.APICallback("void Facebook.postStatusUpdate()", callback);
			if (listener != null) {
				listener.onPost(result);
			}
			return;
		}

		PostStatusUpdateListener inListener = new PostStatusUpdateListener() {

			@Override
			public void onPost(final Result result) {
				String callback = result.toString();
				Log.d(TAG, "postStatusUpdate_callback " + callback);
				Log.APICallback("void Facebook.postStatusUpdate()", callback);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
			}
		};

		FacebookImpl.getInstance().postStatusUpdate(message, name, picture, link, caption, description, inListener);
	}

	/**
     * RequestProfiles의 결과를 받는 리스너
     */
	public interface RequestProfilesListener {
		/**
         * Facebook Profile List을 요청
         * 
         * @param result request 결과 값 정보를 가지고 있는 객체
         * @param profilesMap 요청한 ID에 대한 프로파일 정보 맵
         */
		void onReceived(Result result, Map<String, String> profilesMap);
	}

	/**
     * 채널 ID 목록에 해당하는 Facebook 프로파일을 비동기적으로 요청한다.
     * 
     * @param channelUUIDList 상대방의 Channel Unique ID 리스트
     * @param listener 요청한 후 결과를 받을 listener로서 null인 경우 callback을 받을 수 없음
     */
	public static void requestProfiles(List<String> channelUUIDList, final RequestProfilesListener listener) {
		String parameters = "Parameters" + "\n" + "channelIDList : " + channelUUIDList + "\n" + "listener : " + listener;
		Log.APICalled("void Facebook.requestProfiles()", parameters);
		Log.d(TAG, parameters);

		// Same flow; on a missing activity the listener gets a new empty map.
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			final Result result = new Result(196610, "Activity is null");
			String callback = result.toString();
			Log.d(TAG, "postPhoto_callback " + callback);
			Log.APICallback("void Facebook.requestProfiles()", callback);
			if (listener != null) {
				listener.onReceived(result, new HashMap<String, String>());
			}
			return;
		}

		RequestProfilesListener inListener = new RequestProfilesListener() {

			@Override
			public void onReceived(final Result result, final Map<String, String> profilesMap) {
				String callback = result + "\n" + "profilesMap : " + profilesMap;
				Log.d(TAG, "requestProfiles_callback " + callback);
				Log.APICallback("void Facebook.requestProfiles()", callback);

				if (listener != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onReceived(result, profilesMap);
						}
					});
				}
			}
		};

		FacebookImpl.getInstance().requestProfiles(channelUUIDList, inListener);
	}

	/**
	 * Facebook 권한 목록을 설정
     * 
     * @param permissions Facebook 권한 목록
	 */
	public static void addPermissions(List<String> permissions) {
		// Replaces any earlier list rather than adding to it; passing null clears it.
		facebookPermissions = permissions;
	}
}

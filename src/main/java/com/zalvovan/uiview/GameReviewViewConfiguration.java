/*
 * Holds the display options for a game review view: title bars, dim, stroke colour, progress bar,
 * a not-today button, local data, a controller bar and an immersive mode. Values are gathered in
 * the nested Builder, by setters or by overlaying a JSON object onto the current values, and
 * build() copies them into an instance that exposes only getters. toJSONObject writes the same
 * keys that Builder.setJSONObject reads, so its output can seed a new builder. The controller bar
 * travels as a nested object and the immersive mode as an int.
 */
package com.zalvovan.uiview;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReviewViewConfiguration {

  /**
   * 상단 타이틀바 표시 여부 ( 포털 타이틀바 표시 여부 )
   */
  private boolean useTitleBar;
  /**
   * 네이티브 타이틀바 표시 여부 ( Detail UI )
   */
  private boolean useDetailTitleBar;
  /**
   * 윈도우 배경 딤 사용 여부
   */
  private boolean useDim;
  /**
   * 네이티브 타이틀바 및 프로그레스바 ProgressBar 색상
   */
  private String strokeColor;
  /**
   * 컨트롤러바 표시 여부
   */
  private boolean useControllerBar;
  /**
   * 컨트롤러바 표시 사용 설정
   */
  private ControllerBarConfiguration controllerBarConfiguration;
  // 사용하지 않음
  private boolean useRotation;
  /**
   * 로딩시 로딩을 나타내는 프로그레스바 사용여부
   */
  private boolean useProgressBar;
  /**
   * 하루 동안 보지 않기 버튼 사용여부
   */
  private boolean useNotShowToday;
  /**
   * 로컬 데이터를 사용하기 위한 설정
   */
  private boolean useLocalData;

  /**
   * 몰입모드 설정값
   */
  private ImmersiveMode useImmersiveSticky;

  /**
   * Private, so instances come only from Builder.build(). controllerBarConfiguration is the
   * builder's own object, not a copy, so later changes made to it through the builder also reach
   * this instance.
   */
  private GameReviewViewConfiguration(Builder builder) {
    this.useTitleBar = builder.useTitleBar;
    this.useDetailTitleBar = builder.useDetailTitleBar;
    this.useDim = builder.useDim;
    this.strokeColor = builder.strokeColor;
    this.useControllerBar = builder.useControllerBar;
    this.controllerBarConfiguration = builder.controllerBarConfiguration;
    // Always false: the builder starts it at false, and neither setUseRotation nor setJSONObject
    // ever sets anything else.
    this.useRotation = builder.useRotation;
    this.useProgressBar = builder.useProgressBar;
    this.useNotShowToday = builder.useNotShowToday;
    this.useLocalData = builder.useLocalData;
    this.useImmersiveSticky = builder.useImmersiveSticky;
  }

  public boolean isUseTitleBar() {
    return useTitleBar;
  }

  public boolean isUseDetailTitleBar() {
    return useDetailTitleBar;
  }

  public String getStrokeColor() {
    return strokeColor;
  }

  public boolean isUseDim() {
    return useDim;
  }

  public boolean isUseControllerBar() {
    return useControllerBar;
  }

  public ControllerBarConfiguration getControllerBarConfiguration() {
    return controllerBarConfiguration;
  }

  @Deprecated
  public boolean isUseRotation() {
    return useRotation;
  }

  public boolean isUseProgressBar() {
    return useProgressBar;
  }

  public boolean isUseNotShowToday() {
    return useNotShowToday;
  }

  public boolean isUseLocalData() {
    return useLocalData;
  }

  public ImmersiveMode getUseImmersiveSticky() {
    return useImmersiveSticky;
  }

  /**
   * Builds a fresh object with one entry per field, under the keys Builder.setJSONObject reads
   * back; the immersive mode is written as its int, e.g. USE as 1. If a put throws JSONException,
   * the trace is printed and the object filled so far is returned, so callers never see the
   * exception.
   */
  public JSONObject toJSONObject() {
    JSONObject object = new JSONObject();
    try {
      object.put("useTitleBar", useTitleBar);
      object.put("useDetailTitleBar", useDetailTitleBar);
      object.put("strokeColor", strokeColor);
      object.put("useDim", useDim);
      object.put("useControllerBar", useControllerBar);
      object.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
      object.put("useRotation", useRotation);
      object.put("useProgressBar", useProgressBar);
      object.put("useNotShowToday", useNotShowToday);
      object.put("useLocalData", useLocalData);
      object.put("useImmersiveSticky", useImmersiveSticky.getValue());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return object;
  }

  /**
   * Starts from the defaults below; setters return this for chaining, and build() does no
   * validation and may be called more than once on the same builder.
   */
  public static class Builder {
    private static final String TAG = Builder.class.getName();

    private boolean useTitleBar                     = true;     // 기본 설정값: true
    private boolean useDetailTitleBar               = true;     // 기본 설정값: true
    private boolean useDim                          = false;    // 기본 설정값: false
    /**
     * Default stroke colour as a '#'-prefixed hex string; setStrokeColor and setJSONObject store
     * whatever string is given without parsing it.
     */
    private String strokeColor                      = "#FFCC00";
    private boolean useControllerBar                = false;    // 기본 설정값: false
    /**
     * One instance per builder: setJSONObject updates it in place, while
     * setControllerBarConfiguration swaps in the caller's instance, which later setJSONObject
     * calls then modify.
     */
    private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
    private boolean useRotation                     = false;    // 기본 설정값: false
    private boolean useProgressBar                  = true;     // 기본 설정값: true
    private boolean useNotShowToday                 = false;    // 기본 설정값: false
    private boolean useLocalData                    = false;    // 기본 설정값: false

    private ImmersiveMode useImmersiveSticky        = ImmersiveMode.NONE;     // 기본 설정값: NONE

    public Builder setUseTitleBar(boolean useTitleBar) {
      this.useTitleBar = useTitleBar;
      return this;
    }

    public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
      this.useDetailTitleBar = useDetailTitleBar;
      return this;
    }

    public Builder setStrokeColor(String strokeColor) {
      this.strokeColor = strokeColor;
      return this;
    }

    public Builder setUseDim(boolean useDim) {
      this.useDim = useDim;
      return this;
    }

    public Builder setUseControllerBar(boolean useControllerBar) {
      this.useControllerBar = useControllerBar;
      return this;
    }

    public Builder setControllerBarConfiguration(ControllerBarConfiguration
                                                         controllerBarConfiguration) {
      this.controllerBarConfiguration = controllerBarConfiguration;
      return this;
    }

    /**
     * Ignores its argument and only logs, so the built useRotation stays false whatever is passed.
     */
    @Deprecated
    public Builder setUseRotation(boolean useRotation) {
      Log.i(TAG, "useRotation is always false.");
      return this;
    }

    public Builder setUseProgressBar(boolean useProgressBar) {
      this.useProgressBar = useProgressBar;
      return this;
    }

    public Builder setUseNotShowToday(boolean useNotShowToday) {
      this.useNotShowToday = useNotShowToday;
      return this;
    }

    public Builder setUseLocalData(boolean useLocalData) {
      this.useLocalData = useLocalData;
      return this;
    }

    public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
      this.useImmersiveSticky = useImmersiveSticky;
      return this;
    }

    /**
     * Each absent key falls back to the value already held, so only keys present in the JSON
     * change anything. JSON keys overwrite earlier setter calls, and setters called afterwards
     * win. A null object leaves the builder unchanged.
     */
    public Builder setJSONObject(JSONObject object) {
      if (object != null) {
        useTitleBar = object.optBoolean("useTitleBar", useTitleBar);
        useDetailTitleBar = object.optBoolean("useDetailTitleBar", useDetailTitleBar);
        strokeColor = object.optString("strokeColor", strokeColor);
        useDim = object.optBoolean("useDim", useDim);
        useControllerBar = object.optBoolean("useControllerBar", useControllerBar);
        // A controller bar sub-object is merged into the existing configuration field by field
        // rather than replacing it, so sub-keys it lacks keep their earlier values.
        JSONObject controllerBarObject = object.optJSONObject("controllerBarConfiguration");
        if (controllerBarObject != null) {
          controllerBarConfiguration.setJSONObject(controllerBarObject);
        }
        Log.i(TAG, "useRotation is always false.");
        // Reset regardless of any "useRotation" key in the JSON.
        useRotation = false;
        useProgressBar = object.optBoolean("useProgressBar", useProgressBar);
        useNotShowToday = object.optBoolean("useNotShowToday", useNotShowToday);
        useLocalData = object.optBoolean("useLocalData", useLocalData);
        // The current mode's int is the fallback, and getImmersiveMode maps the result back; e.g.
        // 2 becomes NOT_USE.
        useImmersiveSticky = getImmersiveMode(object.optInt("useImmersiveSticky",
                useImmersiveSticky.getValue()));
      }
      return this;
    }

    public GameReviewViewConfiguration build() {
      return new GameReviewViewConfiguration(this);
    }

    /**
     * 0, 1 and 2 match the enum codes; any other number, such as -1 or 7, yields NONE rather than
     * failing.
     */
    private ImmersiveMode getImmersiveMode(int value) {
      ImmersiveMode result;
      switch (value) {
        case 0:
          result = ImmersiveMode.NONE;
          break;
        case 1:
          result = ImmersiveMode.USE;
          break;
        case 2:
          result = ImmersiveMode.NOT_USE;
          break;
        default:
          result = ImmersiveMode.NONE;
          break;
      }

      return result;
    }
  }

  /**
   * Declaration of controller bar setting
   */
  public static class ControllerBarConfiguration {

    /**
     * A new instance has all five buttons on; setJSONObject with a null or empty object keeps them
     * so.
     */
    private boolean useBack     = true;     // 기본 설정값: true
    private boolean useForward  = true;     // 기본 설정값: true
    private boolean useRefresh  = true;     // 기본 설정값: true
    private boolean useBrowser  = true;     // 기본 설정값: true
    private boolean useShare    = true;     // 기본 설정값: true

    public ControllerBarConfiguration() {
    }

    /**
     * Controller bar setting
     */
    public ControllerBarConfiguration(boolean useBack, boolean useForward,
                                      boolean useRefresh, boolean useBrowser,
                                      boolean useShare) {
      this.useBack = useBack;
      this.useForward = useForward;
      this.useRefresh = useRefresh;
      this.useBrowser = useBrowser;
      this.useShare = useShare;
    }

    public boolean isUseBack() {
      return useBack;
    }

    public void setUseBack(boolean useBack) {
      this.useBack = useBack;
    }

    public boolean isUseForward() {
      return useForward;
    }

    public void setUseForward(boolean useForward) {
      this.useForward = useForward;
    }

    public boolean isUseRefresh() {
      return useRefresh;
    }

    public void setUseRefresh(boolean useRefresh) {
      this.useRefresh = useRefresh;
    }

    public boolean isUseBrowser() {
      return useBrowser;
    }

    public void setUseBrowser(boolean useBrowser) {
      this.useBrowser = useBrowser;
    }

    public boolean isUseShare() {
      return useShare;
    }

    public void setUseShare(boolean useShare) {
      this.useShare = useShare;
    }

    /**
     * As with Builder.setJSONObject, absent keys keep the current value. This mutates the instance
     * in place, and that instance may be shared by a Builder and the configurations it built.
     */
    public void setJSONObject(JSONObject object) {
      if (object != null) {
        useBack = object.optBoolean("useBack", useBack);
        useForward = object.optBoolean("useForward", useForward);
        useRefresh = object.optBoolean("useRefresh", useRefresh);
        useBrowser = object.optBoolean("useBrowser", useBrowser);
        useShare = object.optBoolean("useShare", useShare);
      }
    }

    /**
     * Writes the five flags under the keys setJSONObject reads; on JSONException the partly filled
     * object is returned.
     */
    public JSONObject toJSONObject() {
      JSONObject object = new JSONObject();
      try {
        object.put("useBack", useBack);
        object.put("useForward", useForward);
        object.put("useRefresh", useRefresh);
        object.put("useBrowser", useBrowser);
        object.put("useShare", useShare);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return object;
    }
  }

  /**
   * Each constant carries a fixed int code that toJSONObject writes and Builder.getImmersiveMode
   * decodes. Changing a code makes JSON holding the old code map to a different mode or to NONE.
   */
  public enum ImmersiveMode {

    NONE(0),
    USE(1),
    NOT_USE(2);

    int value;
    ImmersiveMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}

/*
 * Holds one camera's settings and is Serializable so it can travel as an Intent extra, as
 * AddCameraActivity does with a new device's serial and name. Besides identity and connection
 * fields, it carries view, alert, trimming and correction settings, each with a default.
 */
package com.telvirix.thermalcameramanager;

import java.io.Serializable;

/**
 * カメラ情報取り扱いクラス
 *
 */
public class CameraData implements Serializable{

	public String ModuleSerial = "00000000-00000000-00000000-00000000";	//モジュールシリアル: デフォルト値
	public String Serial = "";						//シリアル
	public String CameraName = "";
	public String LeptonVer = "";					//Leptonバージョン
	//IPアドレス
	public String DirectIpAddr = "";

	public Boolean isReverse = false;				//画像上下反転フラグ
	public enum ImageAngle {						//画像回転角度
		Angle0(0),
		Angle90(90),
        Angle180(180),
        Angle270(270);

        private final int id;
        ImageAngle(int id){
            this.id = id;
        }

        /**
         * Reduces the id modulo 360 first, so 450 gives Angle90. Ids that are not multiples of 90
         * return null, and so do negatives such as -90, because Java's % keeps the sign.
         */
        public static ImageAngle getAngle(int _id){
            int id = (_id % 360);
            for(ImageAngle val: ImageAngle.values()){
                if(val.getInt() == id)
                    return val;
            }
            return null;
        }

        public int getInt(){
            return id;
        }
    }
	public ImageAngle angle = ImageAngle.Angle0;

	public Boolean CloudPiEnable = false;			//外部回線経由接続フラグ
	public String CloudPiUid = "";					//認証ID
	public Integer CloudPiPort = -1;				//ポート数
	public String CloutPiPass = "";					//認証パスワード

    public enum ViewMode{
		Temp_Only(0),
		Temp_Natural(1),
		Temp_Edge(2),
		Temp_Digits(3);

		private final int id;
		ViewMode(int id){
			this.id = id;
		}

		/**
		 * Returns null for any id other than 0 to 3, so callers must handle that case.
		 */
		public static ViewMode getViewMode(int _id){
			for(ViewMode mode: ViewMode.values()) {
				if (mode.getInt() == _id)
					return mode;
			}
			return null;
		}

		public int getInt(){
			return id;
		}
	};

	public ViewMode viewMode = ViewMode.Temp_Natural;
	public Integer[] ThermalRange = {3150,3600,3950};

    //自動トリガ監視
	public Integer monitoringTemp = -27315;               // モニタリング温度[C/100]
	public Integer monitoringDelta = 0;
    public Boolean cautionFFC = false;                  // FFC前表示フラグ

	//異常検知および録画機能
	public Boolean isAlert = false;
	public Integer alertDiffTemp = 250;
	public Integer alertTime = 5;
	public Boolean enableAlertRec = false;

    // トリミング
    public Integer TrimTop = 0;
    public Integer TrimBottom = 0;
    public Integer TrimLeft = 0;
    public Integer TrimRight = 0;

    // Lepton補正
    public int CaseLepton = 3;
    public int[] ThreLepton = {1700, 2000, 0, 0};
    /**
     * Each row has three entries, the number BaseMonitorInfo.correctTemp reads from its K array.
     */
    public float[][] KLepton = {{  0.0066f, -0.3298f, 5.5758f },
                                {  0.0045f, -0.2575f, 4.9799f },
                                {  0.0013f, -0.1090f, 3.2656f },
                                {  0.0000f,  0.0000f, 0.0000f },
                                {  0.0000f,  0.0000f, 0.0000f }};

    // ワーム補正
    public int WLepton = 0;
    public int stepTempWLepton = 10;
    public int stepTimeWLepton = 180 * 1000;

    // 消し込み点群
    public Double[] WaterPoint = {166.0, 186.0};

	/**
	 * Starts with an empty serial and name; every other field keeps its declared default.
	 */
	public CameraData(){
		this("", "");
	}

  public CameraData(String serial, String name){
		Serial = serial;
		CameraName = name;
  }


}

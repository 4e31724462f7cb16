/*
 * Tracks the temperature at one monitored pixel. It keeps a rolling window of up to five samples
 * with their mean and standard deviation, plus a stable temperature, a threshold temperature, an
 * offset and a five-step caution history. Temperatures are ints in hundredths of a degree, -27315
 * marks a value as unset, and inputs below it are rejected. addTempSample feeds avgTemp, which
 * updateStableTemp and getDeltaTemp read. updateCautionStatus compares each reading with baseTemp
 * and changes cautionStatus only when the five latest readings agree.
 */
package com.telvirix.thermalcameramanager;

import android.util.Log;

import org.opencv.core.Point;

public class BaseMonitorInfo {

    public enum CautionTempStatus {
        None,
        Lower,
        Higher,
        Low1,
        High1,
        Low2,
        High2,
    }

    /**
     * The pixel the monitor reads. The constructor overwrites this to (6, 6), so a new instance is
     * valid. isValid fails only when either coordinate is negative.
     */
    Point monitorPoint = new Point(-1,-1);
    int initialTemp = -27315;
    int baseTemp = -27315;
    int tempOffset = 0;
    int stableTemp = -27315;
    int thresholdTemp = -27315;
    int sampleCount = 0;
    /**
     * Newest sample is at index 0; only the first sampleCount entries are meaningful.
     */
    int tempHistory[] = new int[5];
    int cautionCount = 0;
    /**
     * One flag byte per reading, newest at index 0: bit 0 means above the band, bit 1 below it,
     * bit 6 neither.
     */
    byte[] cautionBuf = new byte[5];
    CautionTempStatus cautionStatus = CautionTempStatus.None;
    double avgTemp = -1;
    double stdDev = -1;
    long lastUpdateTime = -1;
    /**
     * Half-width of the band around baseTemp: with 1000 and a baseTemp of 3000, readings from 2000
     * to 4000 count as normal.
     */
    int cautionThreshold = 1000;
    int monitorMode = 0;

    BaseMonitorInfo(){
        for (int i = 0; i < 5; i++) {
            tempHistory[i] = -27315;
            cautionBuf[i] = 0x40;
        }
        monitorPoint.x = 6;
        monitorPoint.y = 6;
    }

    public void addTempOffset(int offset){
        tempOffset += offset;
    }

    /**
     * Clears only the sample window; stableTemp, thresholdTemp, the offset and the caution history
     * are kept.
     */
    public void reset(){
        sampleCount = 0;
        for (int i = 0; i < 5; i++)
            tempHistory[i] = -27315;
        avgTemp = -1; stdDev = -1;
    }

    /**
     * Scales to whole units, applies K[0]x²+K[1]x+K[2], scales back with truncation and adds
     * tempOffset; K needs at least three entries. With K {0, 1, 0}, an offset of 50 and a temp of
     * 3000, x and y are 30.0 and the result is 3050.
     */
    public int correctTemp(int temp, float[] K){
        double cTemp = (double)temp / 100;
        double y = (K[0] * cTemp + K[1]) * cTemp + K[2];
        return (int)(y * 100) + tempOffset;
    }

    /**
     * Truncated 80% of the gap from the mean to the stable value: an avg of 3100 and a stable
     * value of 3000 give 80.
     */
    public int getDeltaTemp() {
        return (int)((avgTemp - stableTemp) * 0.8);
    }

    public double getAvgTemp() { return avgTemp; }
    public int getBaseTemp() { return baseTemp; }
    public int getStableTemp() { return stableTemp; }
    public int getThresholdTemp() { return thresholdTemp; }
    public int getTempOffset() { return tempOffset; }
    public Point getMonitorPoint() { return monitorPoint; }
    public int getInitialTemp(){ return initialTemp; }
    /**
     * True only when a timestamp is set and is no more than 30000 ms old.
     */
    public boolean isRecent(){
        long currentTime = System.currentTimeMillis();
        if(hasTimestamp())
            return ((currentTime - lastUpdateTime) <= 30 * 1000);

        return false;
    }
    public boolean hasStableTemp(){ return stableTemp != -27315; }
    public boolean hasTimestamp(){ return lastUpdateTime != -1; }
    public boolean isValid(){ return !(monitorPoint.x < 0) && !(monitorPoint.y < 0); }

    public void resetStableTemp(){
        stableTemp = -27315;
        thresholdTemp = -27315;
    }

    public void clearTimestamp(){ lastUpdateTime = -1; }
    public void setBaseTemp(int baseTemp) {
        this.baseTemp = baseTemp;
    }
    /**
     * Call after addTempSample: with no samples avgTemp is -1, and that value is what gets stored.
     */
    public void updateStableTemp(){ stableTemp = (int)avgTemp; }
    public void setThresholdTemp(int temp) { thresholdTemp = temp; }

    public void updateCautionStatus(int val)
    {
        if(val < -27315){
            Log.w("MonitoringInfo", "setPrevVal(): val should not be lower than -27315.: " + val);
            return;
        }

        // Shifts the history one place toward the end; once five entries are held, index 4 is
        // overwritten, so the oldest is dropped.
        for (int i = 0; i < cautionCount; i++)
        {
            if (cautionCount - i - 1 < 4)
            {
                cautionBuf[cautionCount - i - 1 + 1] = cautionBuf[cautionCount - i - 1];
            }
        }
        cautionBuf[0] = 0;
        // With baseTemp unset no reading is flagged, so every reading counts as normal.
        if (baseTemp != -27315)
        {
            if (val < baseTemp - cautionThreshold)
            {
                cautionBuf[0] |= 1 << 1;
                Log.d("CautionDebug", "val:" + val + ", mBaseTempValue:" + baseTemp);
            }
            if (val > baseTemp + cautionThreshold)
            {
                cautionBuf[0] |= 1;
                Log.d("CautionDebug", "val:" + val + ", mBaseTempValue:" + baseTemp);
            }
        }
        if (cautionBuf[0] == 0)
        {
            cautionBuf[0] = (byte)(0x01 << 6);
        }
        cautionCount++;
        if (cautionCount > 5)
        {
            cautionCount = 5;
        }
        // The status is recomputed only with a full window, and AND-ing all five bytes keeps a bit
        // only if every reading set it. With a base of 3000 and a threshold of 1000, five readings
        // above 4000 give High2. One normal reading among them gives check 0, and the previous
        // status stays.
        if (cautionCount == 5)
        {
            int check = cautionBuf[0];
            Log.d("CautionDebug", "CautionBuf[0]:" + ((cautionBuf[0] & (1 << 6)) == (1 << 6) ? "1" : "0") + ((cautionBuf[0] & (1 << 5)) == (1 << 5) ? "1" : "0") +
                ((cautionBuf[0] & (1 << 4)) == (1 << 4) ? "1" : "0") + ((cautionBuf[0] & (1 << 3)) == (1 << 3) ? "1" : "0") +
                ((cautionBuf[0] & (1 << 2)) == (1 << 2) ? "1" : "0") + ((cautionBuf[0] & (1 << 1)) == (1 << 1) ? "1" : "0") +
                ((cautionBuf[0] & (1)) == (1) ? "1" : "0"));
            for (int i = 1; i < cautionCount; i++)
            {
                Log.d("CautionDebug", "CautionBuf[" + i + "]:" + ((cautionBuf[i] & (1 << 6)) == (1 << 6) ? "1" : "0") + ((cautionBuf[i] & (1 << 5)) == (1 << 5) ? "1" : "0") +
                ((cautionBuf[i] & (1 << 4)) == (1 << 4) ? "1" : "0") + ((cautionBuf[i] & (1 << 3)) == (1 << 3) ? "1" : "0") +
                ((cautionBuf[i] & (1 << 2)) == (1 << 2) ? "1" : "0") + ((cautionBuf[i] & (1 << 1)) == (1 << 1) ? "1" : "0") +
                ((cautionBuf[i] & (1)) == (1) ? "1" : "0"));
                check &= cautionBuf[i];
            }
            // This method itself sets only bits 0, 1 and 6, so from its own entries the result is
            // None, Low2 or High2.
            if ((check & (1 << 6)) == (1 << 6))
            {
                cautionStatus = CautionTempStatus.None;
            }
            else if ((check & (1 << 5)) == (1 << 5))
            {
                cautionStatus = CautionTempStatus.Lower;
            }
            else if ((check & (1 << 4)) == (1 << 4))
            {
                cautionStatus = CautionTempStatus.Higher;
            }
            else if ((check & (1 << 1)) == (1 << 1))
            {
                cautionStatus = CautionTempStatus.Low2;
            }
            else if ((check & (1)) == (1))
            {
                cautionStatus = CautionTempStatus.High2;
            }
            else if ((check & (1 << 3)) == (1 << 3))
            {
                cautionStatus = CautionTempStatus.Low1;
            }
            else if ((check & (1 << 2)) == (1 << 2))
            {
                cautionStatus = CautionTempStatus.High1;
            }
        }
        Log.d("CautionDebug", "CautionStatus:" + cautionStatus);

    }

    public void setTempOffset(int val) { tempOffset = val; }
    public void setTimestamp(long time){ lastUpdateTime = time; }

    public void addTempSample(int val)
    {
        if(val < -27315){
            Log.w("MonitoringInfo","setPrevVal(): val should not be lower than -27315.: "+val);
            return;
        }

        // The shift loop also sums the entries it moves, but the oldest at index 4 is neither
        // moved nor summed, so a full window averages the new value with the four before it.
        int sum = 0;
        for (int i = 0; i < sampleCount; i++)
        {
            if (sampleCount - i - 1 < 4)
            {
                tempHistory[sampleCount - i - 1 + 1] = tempHistory[sampleCount - i - 1];
                sum += tempHistory[sampleCount - i - 1];
            }
        }
        tempHistory[0] = val;
        sum += tempHistory[0];
        sampleCount++;
        if (sampleCount > 5)
        {
            sampleCount = 5;
        }
        // Mean and population standard deviation over the held samples: 3000 then 3100 give an avg
        // of 3050 and a stdDev of 50.
        avgTemp = (double)sum / sampleCount;
        double diffSq = 0;
        for(int i=0; i<sampleCount; i++){
            diffSq += (tempHistory[i] - avgTemp) * (tempHistory[i] - avgTemp);
        }
        stdDev = Math.sqrt(diffSq / sampleCount);
    }

    public void setInitialTemp(int val){
        initialTemp = val;
    }

    public void setMonitorMode(int mode){
        monitorMode = mode;
    }
}

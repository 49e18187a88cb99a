/*
 * Bundles device settings so they can travel between Android components as a Parcelable, and
 * declares the enums used by device commands. writeToParcel and the Parcel constructor handle the
 * same eleven fields in the same order, so adding or moving a field means changing both together,
 * or every later field is read from the wrong place. Each nested enum is Parcelable itself: it
 * writes its int code and is rebuilt by indexing values() with that int, which works only while
 * each code equals the constant's position in its list. DataType and TransSpeed are not fields
 * here; ValberiaDevice takes them as arguments.
 */
package com.valberia.pm10.code.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeviceParameter implements Parcelable {
    private DeviceDisplayLanguage deviceDisplayLanguage;  //设备显示语言
    private DeviceFilter deviceFilter; //设备50HZ滤波设置
    /**
     * A plain int, unlike the enum settings, so it is written with writeInt and no range check is
     * applied when it is set or read.
     */
    private int deviceAntialiasing;  //设备抗混叠滤波器截止频率设置
    private int deviceMeatureType;  //设备导联类型设置
    private DeviceSaveDuration deviceSaveDuration;//设备存储时间
    private DeviceHeartbeatSound deviceHeartbeatSound; //设备心跳声
    private DeviceShieldingAnalysis deviceShieldingAnalysis;//设备工频干扰分析
    private DeviceOrientation deviceOrientation; //设置屏幕显示
    /**
     * The default 60 survives only in objects made with the no-arg constructor; unparcelling
     * overwrites it with the value that was written.
     */
    private int deviceheartSlowThreshold=60;//设备心跳速度慢阈值
    private int deviceheartHurryThreshold=100;//设备心跳速度快阈值
    /**
     * Has no default, so it stays null in objects from the no-arg constructor until a list is set.
     */
    private ArrayList<Integer> deviceSupportLanguages;

    /**
     * Reads in exactly the order writeToParcel writes, one call per field, because a Parcel has no
     * field names, only a position that moves forward with each read.
     */
    protected DeviceParameter(Parcel in) {
        deviceDisplayLanguage = in.readParcelable(DeviceDisplayLanguage.class.getClassLoader());
        deviceFilter = in.readParcelable(DeviceFilter.class.getClassLoader());
        deviceAntialiasing = in.readInt();
        deviceMeatureType = in.readInt();
        deviceSaveDuration = in.readParcelable(DeviceSaveDuration.class.getClassLoader());
        deviceHeartbeatSound = in.readParcelable(DeviceHeartbeatSound.class.getClassLoader());
        deviceShieldingAnalysis = in.readParcelable(DeviceShieldingAnalysis.class.getClassLoader());
        deviceOrientation = in.readParcelable(DeviceOrientation.class.getClassLoader());
        deviceheartSlowThreshold = in.readInt();
        deviceheartHurryThreshold = in.readInt();
        // Read last because it is written last; readArrayList is given Integer's class loader to
        // rebuild the boxed elements.
        deviceSupportLanguages = in.readArrayList(Integer.class.getClassLoader());
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild a DeviceParameter from a
     * Parcel; newArray only allocates a typed array of null slots.
     */
    public static final Creator<DeviceParameter> CREATOR = new Creator<DeviceParameter>() {
        @Override
        public DeviceParameter createFromParcel(Parcel in) {
            return new DeviceParameter(in);
        }

        @Override
        public DeviceParameter[] newArray(int size) {
            return new DeviceParameter[size];
        }
    };

    /**
     * Leaves every enum field and the language list null, deviceAntialiasing and deviceMeatureType
     * at 0, and the thresholds at 60 and 100.
     */
    public DeviceParameter() {

    }

    public DeviceFilter getDeviceFilter() {
        return deviceFilter;
    }

    public void setDeviceFilter(DeviceFilter deviceFilter) {
        this.deviceFilter = deviceFilter;
    }

    public int getDeviceAntialiasing() {
        return deviceAntialiasing;
    }

    public void setDeviceAntialiasing(int deviceAntialiasing) {
        this.deviceAntialiasing = deviceAntialiasing;
    }

    public int getDeviceMeatureType() {
        return deviceMeatureType;
    }

    public void setDeviceMeatureType(int deviceMeatureType) {
        this.deviceMeatureType = deviceMeatureType;
    }

    public DeviceShieldingAnalysis getDeviceShieldingAnalysis() {
        return deviceShieldingAnalysis;
    }

    public void setDeviceShieldingAnalysis(DeviceShieldingAnalysis deviceShieldingAnalysis) {
        this.deviceShieldingAnalysis = deviceShieldingAnalysis;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object and in
     * what is parcelled later.
     */
    public ArrayList<Integer> getDeviceSupportLanguages() {
        return deviceSupportLanguages;
    }

    /**
     * Keeps the reference it is given, not a copy.
     */
    public void setDeviceSupportLanguages(ArrayList<Integer> supportLanguages) {
        this.deviceSupportLanguages = supportLanguages;
    }

    public DeviceOrientation getDeviceOrientation() {
        return deviceOrientation;
    }

    public void setDeviceOrientation(DeviceOrientation deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
    }

    public int getDeviceheartSlowThreshold() {
        return deviceheartSlowThreshold;
    }

    public void setDeviceheartSlowThreshold(int deviceheartSlowThreshold) {
        this.deviceheartSlowThreshold = deviceheartSlowThreshold;
    }

    public int getDeviceheartHurryThreshold() {
        return deviceheartHurryThreshold;
    }

    public void setDeviceheartHurryThreshold(int deviceheartHurryThreshold) {
        this.deviceheartHurryThreshold = deviceheartHurryThreshold;
    }

    public DeviceDisplayLanguage getDeviceDisplayLanguage() {
        return deviceDisplayLanguage;
    }

    public void setDeviceDisplayLanguage(DeviceDisplayLanguage deviceDisplayLanguage) {
        this.deviceDisplayLanguage = deviceDisplayLanguage;
    }

    public DeviceSaveDuration getDeviceSaveDuration() {
        return deviceSaveDuration;
    }

    public void setDeviceSaveDuration(DeviceSaveDuration deviceSaveDuration) {
        this.deviceSaveDuration = deviceSaveDuration;
    }

    public DeviceHeartbeatSound getDeviceHeartbeatSound() {
        return deviceHeartbeatSound;
    }

    public void setDeviceHeartbeatSound(DeviceHeartbeatSound deviceHeartbeatSound) {
        this.deviceHeartbeatSound = deviceHeartbeatSound;
    }

    /**
     * Zero means the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here fixes the layout the Parcel constructor reads; enum fields go through
        // writeParcelable, which also records the enum's class so readParcelable can find its
        // CREATOR.
        dest.writeParcelable(this.deviceDisplayLanguage, flags);
        dest.writeParcelable(this.deviceFilter, flags);
        dest.writeInt(this.deviceAntialiasing);
        dest.writeInt(this.deviceMeatureType);
        dest.writeParcelable(this.deviceSaveDuration, flags);
        dest.writeParcelable(this.deviceHeartbeatSound, flags);
        dest.writeParcelable(this.deviceShieldingAnalysis, flags);
        dest.writeParcelable(this.deviceOrientation,flags);
        dest.writeInt(this.deviceheartSlowThreshold);
        dest.writeInt(this.deviceheartHurryThreshold);
        dest.writeList(deviceSupportLanguages);
    }

    public enum DeviceOrientation implements Parcelable {
        /**
         * Codes 0, 1 and 2 match the declaration order, which createFromParcel relies on;
         * inserting a constant anywhere but the end shifts the positions and means renumbering the
         * codes as well.
         */
        PORTRAIT(0), LANDSCAPE_OFFSIDE(1), LANDSCAPE_LEFT_SIDE(2);
        /**
         * The code written to a Parcel for this constant.
         */
        private int mValue;

        DeviceOrientation(int value) {
            mValue = value;
        }

        DeviceOrientation() {
        }

        public static final Creator<DeviceOrientation> CREATOR = new Creator<DeviceOrientation>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public DeviceOrientation createFromParcel(Parcel in) {
                // Uses the int it reads as an index into values(), so the code written by
                // writeToParcel must equal the ordinal; for example LANDSCAPE_LEFT_SIDE writes 2,
                // and values()[2] is LANDSCAPE_LEFT_SIDE again. An int outside 0 to 2 throws
                // ArrayIndexOutOfBoundsException.
                return values()[in.readInt()];
            }

            @Override
            public DeviceOrientation[] newArray(int size) {
                return new DeviceOrientation[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes mValue rather than ordinal(); the two agree for every constant here, and that
            // is what keeps the round trip exact.
            dest.writeInt(mValue);
        }
    }

    public enum DeviceSaveDuration implements Parcelable {
        /**
         * Codes 0 to 2 equal the declaration positions, so THIRTYSECONDS writes 2 and reads back
         * as values()[2].
         */
        TENSECONDS(0), FIFTEENSECONDS(1), THIRTYSECONDS(2);

        private int mValue;

        DeviceSaveDuration(int value) {
            mValue = value;
        }

        DeviceSaveDuration() {
        }

        public static final Creator<DeviceSaveDuration> CREATOR = new Creator<DeviceSaveDuration>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public DeviceSaveDuration createFromParcel(Parcel in) {
                // The same index-by-code rule applies; any value above 2 from the Parcel fails
                // with an array index exception instead of falling back to a default.
                return values()[in.readInt()];
            }

            @Override
            public DeviceSaveDuration[] newArray(int size) {
                return new DeviceSaveDuration[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }
    }

    public enum DeviceDisplayLanguage implements Parcelable {
        /**
         * Seven languages with codes 0 to 6 in declaration order; FRENCH writes 3, and values()[3]
         * returns FRENCH. A new language has to be appended with code 7 to keep this mapping.
         */
        CHINESE(0), ENGLISH(1), ITALIAN(2), FRENCH(3), POLISH(4), GERMAN(5), JAPANESE(6);

        private int mValue;

        DeviceDisplayLanguage(int value) {
            mValue = value;
        }

        DeviceDisplayLanguage() {
        }

        public static final Creator<DeviceDisplayLanguage> CREATOR = new Creator<DeviceDisplayLanguage>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public DeviceDisplayLanguage createFromParcel(Parcel in) {
                // An int outside 0 to 6 throws ArrayIndexOutOfBoundsException here.
                return values()[in.readInt()];
            }

            @Override
            public DeviceDisplayLanguage[] newArray(int size) {
                return new DeviceDisplayLanguage[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }
    }

    public enum DeviceHeartbeatSound implements Parcelable {
        /**
         * CLOSE writes 0 and OPEN writes 1, the same as their positions, so values()[code] returns
         * the constant that was written.
         */
        CLOSE(0), OPEN(1);

        private int mValue;

        DeviceHeartbeatSound(int value) {
            mValue = value;
        }

        DeviceHeartbeatSound() {
        }

        public static final Creator<DeviceHeartbeatSound> CREATOR = new Creator<DeviceHeartbeatSound>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public DeviceHeartbeatSound createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public DeviceHeartbeatSound[] newArray(int size) {
                return new DeviceHeartbeatSound[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }
    }

    public enum DeviceShieldingAnalysis implements Parcelable {
        /**
         * NO is 0 and YES is 1; the constants must stay in this order because reading indexes
         * values() by these codes.
         */
        NO(0), YES(1);

        private int mValue;

        DeviceShieldingAnalysis(int value) {
            mValue = value;
        }

        DeviceShieldingAnalysis() {
        }

        public static final Creator<DeviceShieldingAnalysis> CREATOR = new Creator<DeviceShieldingAnalysis>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public DeviceShieldingAnalysis createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public DeviceShieldingAnalysis[] newArray(int size) {
                return new DeviceShieldingAnalysis[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }
    }

    public enum DeviceFilter implements Parcelable {
        /**
         * Has the same CLOSE/OPEN shape as DeviceHeartbeatSound but is a separate type with its
         * own CREATOR, so readParcelable rebuilds each as its own class.
         */
        CLOSE(0), OPEN(1);

        private int mValue;

        DeviceFilter(int value) {
            mValue = value;
        }

        DeviceFilter() {
        }

        public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public DeviceFilter createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public DeviceFilter[] newArray(int size) {
                return new DeviceFilter[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }
    }

    public enum DataType implements Parcelable {
        /**
         * Codes 0 to 3 follow the declaration order; for example ORDERNUMBER writes 2 and reads
         * back as values()[2]. ValberiaDevice takes this type in setDataType, getDataInformation
         * and deleteData.
         */
        ALL(0), UPLOADED(1), ORDERNUMBER(2), UPLOAD(3);

        private int mValue;

        DataType(int value) {
            mValue = value;
        }

        DataType() {
        }

        public static final Creator<DataType> CREATOR = new Creator<DataType>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public DataType createFromParcel(Parcel in) {
                // A code above 3 from the Parcel throws ArrayIndexOutOfBoundsException.
                return values()[in.readInt()];
            }

            @Override
            public DataType[] newArray(int size) {
                return new DataType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }
    }

    public enum TransSpeed implements Parcelable {
        /**
         * FAST is 0 and SLOW is 1, matching their positions, so each survives a Parcel round trip;
         * ValberiaDevice.setTransSpeed takes a value of this type.
         */
        FAST(0), SLOW(1);

        private int mValue;

        TransSpeed(int value) {
            mValue = value;
        }

        TransSpeed() {
        }

        public static final Creator<TransSpeed> CREATOR = new Creator<TransSpeed>() {
            //从parcel中创建 一个对象,并且内部的值是从parcel中 取出来
            @Override
            public TransSpeed createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public TransSpeed[] newArray(int size) {
                return new TransSpeed[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        //把自己的value编码到parcel中
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mValue);
        }
    }
}

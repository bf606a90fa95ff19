package com.jieli.bluetooth_connect.bean.history;

/**
 * 历史记录
 * <p>
 * A device's history record: its address, and its mapped address, the device's other address,
 * which may be null or the same.
 */
public class HistoryRecord {
    private String address;
    private String mappedAddress;

    public String getAddress() {
        return address;
    }

    public String getMappedAddress() {
        return mappedAddress;
    }

    public HistoryRecord setAddress(String address) {
        this.address = address;
        return this;
    }

    public HistoryRecord setMappedAddress(String mappedAddress) {
        this.mappedAddress = mappedAddress;
        return this;
    }

    @Override
    public String toString() {
        return "HistoryRecord{" +
                "address='" + address + '\'' +
                ", mappedAddress='" + mappedAddress + '\'' +
                '}';
    }
}

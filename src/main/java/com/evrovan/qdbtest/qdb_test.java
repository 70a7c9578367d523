/*
 * Connects to a qdb server given as host:port in the qdb.address system property, prints its unit
 * totals, then stores 1000 string pairs and prints each put's return code.
 */
package com.evrovan.qdbtest;

import com.evrovan.tool.QdbClient;

public class qdb_test {
    public static void main(String[] args) throws Exception{
        // Splitting on ':' must yield a host and a numeric port, or the array access or parse
        // below throws.
        String[] address = System.getProperty("qdb.address", "10.11.203.219:9090").split(":");
        QdbClient qc = new QdbClient(address[0], Integer.parseInt(address[1]));
        qc.open();
        QdbClient.QdbState state = new QdbClient.QdbState();
        qc.state(state);
        System.out.println("total=" + state.unit_total + ",free=" + state.unit_free + ",used=" + state.unit_used);
        for(int i = 0;i < 1000;i++){
            QdbClient.QdbData data = new QdbClient.QdbData();
            String key = "123" + i;
            String value = "sampleuser" + i;
            data.key = key.getBytes();
            data.data = value.getBytes();
            int ret = qc.put(data, (short)0, 0);
            System.out.println("ret=" + ret);
        }
        
    }
}

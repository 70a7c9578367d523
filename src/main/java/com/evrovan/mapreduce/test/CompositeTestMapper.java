/*
 * Passes each composite-keyed record through to the output and logs its key and value lengths.
 * Records whose key type is 0 are rebuilt as a new key plus a value trimmed to its valid length.
 * Records of any other type are emitted as received. The static flag makes only the first map call
 * in a JVM also print the key type.
 */
package com.evrovan.mapreduce.test;

import com.evrovan.mapred.MultiTypeWritableComparable;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class CompositeTestMapper extends Mapper<MultiTypeWritableComparable, BytesWritable, MultiTypeWritableComparable, BytesWritable> {

    /**
     * Shared by every instance in the JVM; it is set to 1 after the first call, so the type banner
     * prints once.
     */
    static int init = 0;
    @Override
    public void map(MultiTypeWritableComparable key, BytesWritable value, Context context) throws IOException, InterruptedException {
        MultiTypeWritableComparable outKey = null;
        BytesWritable outValue = null;
        byte type = key.getType();
        if(init == 0){
            System.out.println("map called, type is " + type);
            init = 1;
        }
        
        if(type == 0){
            byte[] keys = key.getBytes();
            byte[] values = Arrays.copyOf(value.getBytes(), value.getLength());
            
            outKey = new MultiTypeWritableComparable();
            outKey.setType(type);
            outKey.setRealBytes(keys);
            outValue = new BytesWritable(values);
            
            System.out.println("Debug::type=0,keylen=" + outKey.getLength() + ",valuelen=" + outValue.getLength()
                + "");
    
        }else{//keep it
            outKey = key;
            outValue = value;
            
            System.out.println("Debug::type=1,keylen=" + outKey.getLength() + ",valuelen=" + outValue.getLength()
                + "");
        }
        context.write(outKey, outValue);
    }

}

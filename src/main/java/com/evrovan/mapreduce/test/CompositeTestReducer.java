/*
 * Counts the values grouped under each key and prints the key length with that count. Nothing is
 * written to the context, so the declared Text and IntWritable output stays empty.
 */
package com.evrovan.mapreduce.test;

import com.evrovan.mapred.MultiTypeWritableComparable;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class CompositeTestReducer extends Reducer<MultiTypeWritableComparable, BytesWritable, Text, IntWritable>{

    @Override
    public void reduce(MultiTypeWritableComparable key, Iterable<BytesWritable> values, Context context) throws IOException, InterruptedException {

            int sum = 0;
            // The loop only counts; the value contents are not read.
            for ( BytesWritable val : values) {
                sum++;
            }
            
            System.out.println("Debug::keylen=" + key.getLength()
                + ",sum=" + sum + "");
    }
    
}

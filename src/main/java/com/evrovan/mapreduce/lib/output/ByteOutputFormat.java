/*
 * Writes MapReduce output records to a task's work file as labelled text blocks, optionally
 * through a compression codec. getRecordWriter reads the separator and data charset from the job
 * configuration, opens the file, and hands the stream to LineRecordWriter, which owns it from then
 * on and closes it in close. Each record has an optional "key:" block holding the row key escaped
 * as printable text, then an optional "value:" block holding the value re-encoded to GBK, then a
 * newline.
 */
package com.evrovan.mapreduce.lib.output;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;

public class ByteOutputFormat<K, V> extends FileOutputFormat<K, V> {
    /**
     * Configuration key naming the charset that ImmutableBytesWritable values are decoded from;
     * DetailOutputer reads the same key to encode its labels.
     */
    public static final String DATA_CODEC = "data.codec";
    public static final String DEFAULT_DATA_CODEC = "UTF-16LE";

    protected static class LineRecordWriter<K, V>
            extends RecordWriter<K, V> {
        /**
         * Charset used for values only; keys always go through writeObject with a null codec.
         */
        private String dataCodec;

        private static final byte[] newline;

        static {
            newline = "\n".getBytes();
        }

        static final byte[] keyLabel = "key:\n".getBytes();
        static final byte[] valueLabel = "value:\n".getBytes();

        protected DataOutputStream out;
        private final byte[] keyValueSeparator;

        public LineRecordWriter(DataOutputStream out, String keyValueSeparator, String dataCodec) {
            this.out = out;
            // Converted once with the platform default charset, and written only when both key and
            // value are present.
            this.keyValueSeparator = keyValueSeparator.getBytes();
            this.dataCodec = dataCodec;
        }

        public LineRecordWriter(DataOutputStream out) {
            this(out, "\t", DEFAULT_DATA_CODEC);

        }

        /**
         * Write the object to the byte stream. An ImmutableBytesWritable is
         * re-encoded from the given codec to GBK when a codec is given.
         *
         * @param o the object to print
         * @param codec the charset of the object's bytes, or null to write them as they are
         * @throws IOException if the write throws, we pass it on
         */
        private void writeObject(Object o, String codec)
                throws IOException {
            if (o instanceof ImmutableBytesWritable) {
                byte[] value = ((ImmutableBytesWritable) o).get();
                byte[] to = value;
                if (codec != null) {
                    // Decoding and re-encoding can change the length, so the write uses the
                    // converted array's own length; characters GBK cannot represent become the
                    // encoder's replacement byte.
                    String convertString = new String(value, codec);
                    to = convertString.getBytes("GBK");
                }

                out.write(to, 0, to.length);
            } else {
                // Everything else, including the escaped key string, is written as its toString in
                // the platform default charset.
                out.write(o.toString().getBytes());
            }
        }

        public synchronized void write(K key, V value)
                throws IOException {

            // NullWritable counts as absent, so a pair with neither key nor value writes nothing,
            // not even a newline.
            boolean nullKey = key == null || key instanceof NullWritable;
            boolean nullValue = value == null || value instanceof NullWritable;
            if (nullKey && nullValue) {
                return;
            }
            if (!nullKey) {
                out.write(keyLabel);
                // A present key must be an ImmutableBytesWritable or the cast throws;
                // toStringBinary keeps printable ASCII and escapes the rest, so bytes 0x61 0x01
                // become the text a\x01.
                String binaryKey = Bytes.toStringBinary(((ImmutableBytesWritable) key).get());
                writeObject(binaryKey, null);
            }
            if (!nullKey && !nullValue) {
                out.write(keyValueSeparator);
            }
            if (!nullValue) {
                out.write(valueLabel);
                // Example: with UTF-16LE, value bytes 0x33 0x00 decode to "3" and are written as
                // the single GBK byte 0x33.
                writeObject(value, dataCodec);
            }
            out.write(newline);
        }

        public synchronized void close(TaskAttemptContext context)
                throws IOException {
            // When compression is on this also closes the codec stream, which writes out its
            // remaining compressed data before closing the file.
            out.close();
        }
    }

    public RecordWriter<K, V> getRecordWriter(TaskAttemptContext job) throws IOException, InterruptedException {
        Configuration conf = job.getConfiguration();
        boolean isCompressed = getCompressOutput(job);
        // With no setting the separator is a line break, not the tab of the one-argument
        // constructor.
        String keyValueSeparator = conf.get("mapred.textoutputformat.separator", "\n");
        CompressionCodec codec = null;
        String extension = "";
        if (isCompressed) {
            // Gzip is used when compression is on but no codec class is configured; the codec's
            // default extension is appended to the work file name.
            Class<? extends CompressionCodec> codecClass = getOutputCompressorClass(job, GzipCodec.class);
            codec = ReflectionUtils.newInstance(codecClass, conf);
            extension = codec.getDefaultExtension();
        }
        Path file = getDefaultWorkFile(job, extension);
        FileSystem fs = file.getFileSystem(conf);
        String configedDataCodec = conf.get(DATA_CODEC, DEFAULT_DATA_CODEC);
        if (!isCompressed) {
            // Overwrite is false, so creation fails if the work file already exists.
            FSDataOutputStream fileOut = fs.create(file, false);
            return new LineRecordWriter<K, V>(fileOut, keyValueSeparator, configedDataCodec);
        } else {
            FSDataOutputStream fileOut = fs.create(file, false);
            return new LineRecordWriter<K, V>(new DataOutputStream(codec.createOutputStream(fileOut)), keyValueSeparator, configedDataCodec);
        }
    }
}

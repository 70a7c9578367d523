/*
 * Copies files into a Hadoop filesystem, resolving each path to its filesystem by scheme through a
 * fresh Configuration. The "ToOne" methods gather the non-empty regular files of a directory, or a
 * single file, and stream them end to end into one new output file, which may be LZO or gzip
 * compressed. The other pair copies files one to one and skips names already present at the
 * target. Problems such as an existing target are printed to standard error and mostly end in a
 * false result.
 */
package com.evrovan.dp.util;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.io.hfile.Compression.Algorithm;

public class FSUtils {
    public static final boolean mkdir(String outPathName)
        throws IOException
    {
        Configuration conf = new Configuration();
        Path path = new Path(outPathName);
        FileSystem fs = path.getFileSystem(conf);
        return fs.mkdirs(path);
    }
    public static final boolean syncLocalFileToOneHDFS(String inPathName,
            PathFilter pathFilter,
            String outPathName,
            String outFileName,
            Algorithm alg) 
        throws IOException
    {
        Configuration conf = new Configuration();
        Path pathout = new Path(outPathName);
        Path pathin = new Path(inPathName);

        FileSystem filesystemIn = pathin.getFileSystem(conf);
        FileSystem filesystemOut = pathout.getFileSystem(conf);
        FileStatus fsIn = filesystemIn.getFileStatus(pathin);
        
        List<Path> todonames;
        Path fileOut = new Path(pathout, outFileName);
        // This check uses outFileName without the compression suffix, and only an existing
        // directory of that name stops the sync here. The suffixed name is checked again in
        // copyLocalFilesToOneHDFS.
        if (filesystemOut.exists(fileOut) && (!filesystemOut.isFile(fileOut))) {
            System.err.println("Not Support Operation : copy <dir> to <File>!");
            return false;
        }
        filesystemOut.mkdirs(pathout);
        if ( fsIn.isDir() ) {
            todonames = new LinkedList<Path>();
    
            // The listing is one level deep. Subdirectories are skipped and zero-length files are
            // dropped, so they add nothing to the combined output.
            FileStatus []fsts = filesystemIn.listStatus(pathin, pathFilter);
            for(FileStatus sts:fsts) {
                if (!sts.isDir()) {
                    if (sts.getLen() == 0) continue;
                    Path fp = sts.getPath();
                    todonames.add(fp);
                }
            }
        } else {
            todonames = new ArrayList<Path>(1);
            todonames.add(pathin);
        }
        return copyLocalFilesToOneHDFS(filesystemIn, todonames, filesystemOut, pathout, outFileName, alg, conf);
    }
    
    public static final boolean syncLocalDirToOneHDFS(String inDirPathName, 
            PathFilter pathFilter, 
            String outDirPathName,
            String outFileName) 
        throws IOException
    {
        // Always compresses with LZO, so the output is outFileName plus ".lzo".
        return syncLocalFileToOneHDFS(inDirPathName, pathFilter, outDirPathName, outFileName, Algorithm.LZO);
    }
    private static final boolean copyLocalFilesToOneHDFS(FileSystem filesystemIn,
            List<Path> todonames,
            FileSystem filesystemOut,
            Path pathout,
            String filenamePrefix,
            Algorithm alg,
            Configuration conf)
        throws IOException
    {
        // Each buffer is 10 * 1024 * 1024 = 10485760 bytes: one for the output stream, one for
        // each input stream and one for the copy array.
        int outputBufferSize = 1024 * 1024 * 10;
        int inputBufferSize = 1024*1024*10;
        int copyBufferSize = 1024*1024*10;
        
        FSDataOutputStream fsdo = null;
        OutputStream os = null;
        try {
            String postfix;
            // Any algorithm other than LZO or GZ, including none, writes the data uncompressed
            // with a ".txt" suffix.
            if ( alg == Algorithm.LZO ) {
                postfix = ".lzo";
            } else if ( alg == Algorithm.GZ ) {
                postfix = ".gz";
            }else{
                postfix = ".txt";
            }
            Path fileOut = new Path(pathout, filenamePrefix+postfix);
            if (filesystemOut.exists(fileOut)) {
                System.err.println("[WARN] output file exists already! remove it first!" + fileOut);
                return false;
            }
            // Reached only when the suffixed output did not exist at the check above. The codec
            // streams then wrap fsdo, so all files land in one stream.
            fsdo = filesystemOut.create(fileOut, true, outputBufferSize);
    
            if (alg == Algorithm.LZO) {
                LzopCodec codec = new LzopCodec();
                codec.setConf(conf);
                os = codec.createOutputStream(fsdo);
            } else if (alg == Algorithm.GZ) {
                os = new GZIPOutputStream(fsdo);
            } else {
                os = fsdo;
            }
            boolean isDone = true;
            byte []buffer = new byte[copyBufferSize];
            int idx = 0;
            // A read error on one file is logged and the loop moves to the next file, and the copy
            // then returns false. Bytes already written from that file stay in the output.
            for (Path p:todonames) {
                FSDataInputStream fsdi = null;
                int readDataLen = 0;
                boolean read = false;
                boolean write = false;
                try {
                    System.out.println("[INFO]processing: (" + idx + ")" + p);
                    fsdi = filesystemIn.open(p, inputBufferSize);
                    while(true){
                        int n = fsdi.read(buffer);
                        if ( n < 0 ){
                            break;
                        }
                        read = true;
                        os.write(buffer, 0, n);
                        readDataLen+=n;
                        write = true;
                    }
                } catch (IOException e) {
                    System.err.println("[WARN] error reading :" + p.toString() 
                            + ", read data len: " + readDataLen 
                            + ", hasRead:" + read 
                            + ", hasWrite:" + write 
                            + ", msg:" + e.getMessage());
                    isDone = false;
                } finally {
                    if (fsdi != null) {
                        try{
                            fsdi.close();
                        } catch (IOException e) {}
                        fsdi = null;
                        // idx counts only files whose open succeeded, so the printed index repeats
                        // after a failed open.
                        ++idx;
                    }
                }
                // write becomes true only after os.write succeeds. Read without write therefore
                // means the first os.write for this file threw, and the loop stops and skips the
                // remaining files. Example: the first read returns 10485760 bytes and os.write
                // throws, which leaves read true and write false.
                if (read && !write) {
                    break;
                }
            }
            if ( !isDone ){
                System.err.println("[ERROR] not all files are written!!!");
            }
            return isDone;
        }finally{
            // The compressing stream wraps fsdo, so closing os also closes fsdo and flushes any
            // trailer. fsdo is closed directly only when no wrapper was created. A failed close
            // means the output is incomplete, so it is thrown.
            if ( os != null ){
                os.close();
            }else if (fsdo!=null){
                fsdo.close();
            }
        }
    }
    
    public static final boolean syncLocalDirToHDFS(String inDirPathName, 
            PathFilter pathFilter, 
            String outDirPathName) 
        throws IOException
    {
        // The results of mkdir and of the delegated sync are ignored, so this returns true unless
        // an IOException is thrown. Creating the directory first lets syncLocalFileToHDFS read its
        // status.
        mkdir(outDirPathName);
        syncLocalFileToHDFS(inDirPathName, pathFilter, outDirPathName);
        return true;
    }
    
    public static final boolean syncLocalFileToHDFS(String inPathName, 
            PathFilter pf, String outPathName ) 
        throws IOException
    {
        Configuration conf = new Configuration();
        Path pathout = new Path(outPathName);
        Path pathin = new Path(inPathName);
    
        FileSystem filesystemIn = pathin.getFileSystem(conf);
        FileSystem filesystemOut = pathout.getFileSystem(conf);
        FileStatus fsIn = filesystemIn.getFileStatus(pathin);
        // getFileStatus throws on a missing path, so the output must exist beforehand.
        FileStatus fsOut = filesystemOut.getFileStatus(pathout);
        if ( fsIn.isDir() ) {
            if (fsOut.isDir() == false) {
                System.err.println("Not Support Operation : copy <dir> to <File>!");
                return false;
            }
            // get exists files
            FileStatus []fsts = filesystemOut.listStatus(pathout);
            List<String> names = new ArrayList<String>(fsts.length);
            // Only non-empty regular files at the target count as already copied. A source whose
            // target copy is empty is copied again.
            for(FileStatus sts:fsts){
                if(sts.isDir()){
                    continue;
                }
                if (sts.getLen() == 0) continue;
                String fn = sts.getPath().getName();
                names.add(fn);
            }
            Collections.sort(names);
            
            List<Path> todonames = new LinkedList<Path>();
            fsts = filesystemIn.listStatus(pathin, pf);
            for(FileStatus sts:fsts){
                if(sts.isDir()){
                    continue;
                }
                Path fp = sts.getPath();
                String fn = fp.getName();
                
                // Because names is sorted, an existing name that equals fn or starts with it sits
                // at the insertion point. Example: with names ["a.log.lzo","b.log"], fn "a.log"
                // returns -1, n becomes 0, and "a.log.lzo" starts with "a.log", so the file is
                // skipped. fn "c.log" gives n 2, past the end, so that file is copied.
                int n = Collections.binarySearch(names, fn);
                if ( n < 0 ){
                    n=-n-1;
                }
                if ( !(n < names.size() && names.get(n).startsWith(fn)))
                {
                    todonames.add(fp);
                }
            }
            int size = todonames.size();
            // An empty work list returns false, so a directory with nothing new reports the same
            // as a refused copy.
            if (size == 0) return false;
            Path []srcs = todonames.toArray(new Path[size]);
            // delSrc false keeps the sources, and overwrite true lets a source replace a
            // same-named empty target file.
            filesystemOut.copyFromLocalFile(false,true,srcs,pathout);
            return true;
        } else {
            // inpathname is a file
            Path fileOut = pathout;
            boolean todo = true;
            // When the output is a directory, the file's own name is appended to find the target
            // to check.
            if (fsOut.isDir() == true ) {
                // check filename;
                String filename = pathin.getName();
                fileOut = new Path(pathout, filename);
            }
            if (filesystemOut.exists(fileOut)) {
                if (filesystemOut.isFile(fileOut)) {
                    // listStatus on a file path returns that file's own status, so a non-empty
                    // target suppresses the copy.
                    FileStatus[] fsArray = filesystemOut.listStatus(fileOut);
                    for(FileStatus fs:fsArray) {
                        if (fs.getLen() > 0) {
                            todo = false;
                        }
                    }
                }
                else
                {
                    System.err.println("Not Support Operation : " + fileOut.toString() + " is a Dirctory!");
                    todo = false;
                }
            }
            if (todo) {
                // Copying to pathout places the file under its own name when pathout is a
                // directory. This branch returns true whether or not the copy ran.
                filesystemOut.copyFromLocalFile(false,true,pathin,pathout);
            }
        }
        return true;
    }
    
}

package com.jalbelio.oss;

import com.jalbelio.oss.entity.Acl;
import com.jalbelio.oss.entity.Bucket;
import com.jalbelio.oss.entity.GenericResponse;
import com.jalbelio.oss.entity.OssObject;
import com.jalbelio.oss.entity.object.GetObjectRequest;
import com.jalbelio.oss.entity.object.GetObjectResponse;
import com.jalbelio.oss.entity.object.ObjectMetadata;
import com.jalbelio.oss.exception.OssException;
import com.jalbelio.oss.handler.UploadPreHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 面向资源接口
 *
 */
public interface Oss {


	/**
	 * 创建bucket
	 *
	 * @param bucketName
	 * @return
	 * @throws OssException
	 */
	GenericResponse createBucket(String bucketName) throws OssException;


	/**
	 * 创建bucket
	 *
	 * @param bucketName
	 * @param acl
	 * @return
	 * @throws OssException
	 */
	GenericResponse createBucket(String bucketName, Acl acl) throws OssException;


	/**
	 * 删除bucket
	 *
	 * @param bucketName
	 * @return
	 * @throws OssException
	 */
	GenericResponse deleteBucket(String bucketName) throws OssException;


	/**
	 * 设置Bucket 的权限
	 *
	 * @param bucketName
	 * @param acl
	 * @return
	 * @throws OssException
	 */
	GenericResponse setBucketAcl(String bucketName, Acl acl) throws OssException;


	/**
	 * 列举当前用户所有的 bucket
	 *
	 * @return
	 * @throws OssException
	 */
	List<Bucket> listBuckets() throws OssException;


	/**
	 * 获取bucket状态信息
	 *
	 * @param bucketName
	 * @return
	 * @throws OssException
	 */
	Bucket infoBucket(String bucketName) throws OssException;


	/**
	 * 列举bucket中的对象
	 *
	 * @param bucketName
	 * @param prefix
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OssException
	 */
	List<OssObject> listObjects(String bucketName, String prefix, int offset, int limit) throws OssException;


	/**
	 * 上传对象
	 *
	 * @param bucketName
	 * @param key
	 * @param input
	 * @param meta
	 * @return
	 * @throws OssException
	 */
	GenericResponse putObject(String bucketName, String key, String input, ObjectMetadata meta) throws OssException;


	/**
	 * 上传对象
	 *
	 * @param bucketName
	 * @param key
	 * @param bytes
	 * @param meta
	 * @return
	 * @throws OssException
	 */
	GenericResponse putObject(String bucketName, String key, byte[] bytes, ObjectMetadata meta) throws OssException;


	/**
	 * 上传对象
	 *
	 * @param bucketName
	 * @param key
	 * @param stream
	 * @param meta
	 * @return
	 * @throws OssException
	 */
	GenericResponse putObject(String bucketName, String key, InputStream stream, ObjectMetadata meta) throws OssException;


	/**
	 * 上传对象
	 *
	 * @param bucketName
	 * @param key
	 * @param input
	 * @param length
	 * @param meta
	 * @return
	 * @throws OssException
	 */
	GenericResponse putObject(String bucketName, String key, InputStream input, long length, ObjectMetadata meta) throws OssException;


	/**
	 * 上传对象
	 *
	 * @param bucketName
	 * @param key
	 * @param file
	 * @param meta
	 * @return
	 * @throws OssException
	 * @throws IOException
	 */
	GenericResponse putObject(String bucketName, String key, File file, ObjectMetadata meta) throws OssException, IOException;


	/**
	 * 判断对象是否存在
	 *
	 * @param bucketName
	 * @param key
	 * @return
	 * @throws OssException
	 */
	boolean isExist(String bucketName, String key) throws OssException;


	/**
	 * 创建虚拟文件夹
	 *
	 * @param bucketName
	 * @param dirName
	 * @param metadata
	 * @return
	 * @throws OssException
	 */
	GenericResponse mkdir(String bucketName, String dirName, ObjectMetadata metadata) throws OssException;


	/**
	 * 删除对象
	 *
	 * @param bucketName
	 * @param key
	 * @return
	 * @throws OssException
	 */
	GenericResponse deleteObject(String bucketName, String key) throws OssException;


	/**
	 * 获取对象
	 *
	 * @param bucketName
	 * @param key
	 * @return
	 * @throws OssException
	 */
	GetObjectResponse getObject(String bucketName, String key) throws OssException;


	/**
	 * 下载文件
	 *
	 * @param request
	 * @param file
	 * @return
	 * @throws OssException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	ObjectMetadata getObject(GetObjectRequest request, File file) throws OssException, FileNotFoundException, IOException;


	/**
	 * 获取对象
	 *
	 * @param request
	 * @return
	 * @throws OssException
	 */
	GetObjectResponse getObject(GetObjectRequest request) throws OssException;


	/**
	 * 写入流
	 *
	 * @param response
	 * @param outputStream
	 * @throws IOException
	 */
	void write(GetObjectResponse response, OutputStream outputStream)
			throws IOException;


	/**
	 * 获取分享url
	 *
	 * @param bucketName
	 * @param key
	 * @param expire
	 * @return
	 * @throws OssException
	 */
	String shareObject(String bucketName, String key, int expire) throws OssException;


	/**
	 * 分块并行上传
	 *
	 * @param bucketName
	 * @param key
	 * @param file
	 * @param metadata
	 * @param timeout
	 * @return
	 * @throws IOException
	 * @throws OssException
	 */
	GenericResponse multipartUpload(String bucketName, String key, File file, ObjectMetadata metadata,
			int timeout) throws IOException, OssException;


	/**
	 * 分块并行上传，每个分块先经预处理链处理
	 *
	 * @param bucketName
	 * @param key
	 * @param file
	 * @param metadata
	 * @param timeout
	 * @param preHandler
	 * @return
	 * @throws OssException
	 * @throws IOException
	 */
	GenericResponse multipartUpload(String bucketName, String key, File file, ObjectMetadata metadata,
			int timeout, UploadPreHandler preHandler) throws OssException, IOException;


}

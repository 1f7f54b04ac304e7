/*
 * Keeps one shared pool per device type, serial number and PIN so callers reuse connected Device
 * objects. Each pool holds max DeviceProxy slots in a blocking queue; the first min connect at
 * creation, the rest when first taken. getDevice takes a slot and returns its Device, and put
 * returns slots to the queue. The static list and its two methods are synchronized on the class.
 */
package net.belrerix.pki;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 设备池类。<br>
 * 该类实现设备缓存，当需要使用设备时，不需要每次都重新连接硬件设备，可以加快硬件设备操作速度。<br>
 * 设备池中设备的缓存数量和缓存时间由系统变量控制，
 * 属性名为"net.belrerix.pki.devicepool."+属性名(min或max或livetime)+"."+设备类型值；<br>
 * min缺省为1，max缺省为5，livetime单位为秒；<br>
 * 缺省缓存时间为20分钟，设备类型102为200分钟，设备类型0和11的缓存不过期。<br>
 * 
 * @see #getInstance(int, String, int, String)
 */
public final class DevicePool
{
	private static ArrayList<DevicePoolInfo> list = new ArrayList<DevicePoolInfo>();

	/**
	 * 获得连接设备的设备池类实例。<br>
	 * 设备池可以加速连接设备。<br>
	 * 设备类型、序列号或密码不同时，得到的设备池实例是不同的实例。
	 * 
	 * @param deviceType 拟连接的设备类型，取值参考{@link Device}下的常量定义。
	 * @param deviceSN 拟连接的设备序列号
	 * @param deviceFlag 拟连接的设备标志
	 * @param pwd 操作设备的PIN码，不能为null或空串
	 * 
	 * @return 设备池类实例
	 * 
	 * @see #getDevice()
	 * @see #getDevice(long)
	 */
	public static synchronized DevicePool getInstance( int deviceType, String deviceSN, int deviceFlag,
			String pwd )	throws PkiException
	{
		for( int i=0; i<list.size(); i++ )
		{
			DevicePoolInfo p = list.get(i);
			// deviceFlag is not part of the match, so a call differing only in flag gets the
			// existing pool.
			if( p.match( deviceType, deviceSN, pwd ) )
			{
				return p.getPool(); 
			}
		}

		// 新建对象
		DevicePool pool;
		try
		{
			pool = new DevicePool( deviceType, deviceSN, deviceFlag, pwd );
		}
		catch (InterruptedException e)
		{
			throw new PkiException( e );
		}
		DevicePoolInfo p = new DevicePoolInfo( deviceType, deviceSN, pwd, pool );
		list.add(p);
		return pool;
	}

	/**
	 * 释放设备池。<br>
	 * 释放设备池中所有设备<br>
	 * 
	 * @param pool 设备池类实例
	 */
	public static synchronized void free( DevicePool pool )
	{
		for( int i=0; i<list.size(); i++ )
		{
			if( list.get(i).getPool() == pool )
			{
				// Frees the proxies waiting in the queue at this moment, then drops the pool from
				// the list.
				for( DeviceProxy p : pool.queue )
				{
					p.free();
				}
				
				pool.queue.clear();
				list.remove(i);
				break;
			}
		}
	}
	
	private int min;
	private int max;
	private BlockingQueue<DeviceProxy> queue;
	private long liveTime;
	
	private DevicePool( int deviceType, String deviceSN, int deviceFlag, String pwd )
	throws PkiException, InterruptedException
	{
		if( pwd == null || pwd.length() == 0 )
		{
			throw new PkiException("no pwd");
		}

		// Both calls fill fields, so they must run before the queue is sized by max.
		getPoolNumber( deviceType );
		getLiveTime( deviceType );
		
		// 创建队列
		queue = new ArrayBlockingQueue<DeviceProxy>( max );

		int i = 0;

		// 创建min个DeviceProxy对象
		for( ; i<min; i++)
		{
			// 新建 DeviceProxy 对象
			DeviceProxy p = new DeviceProxy( deviceType, deviceSN, deviceFlag, pwd, liveTime, this );
			// Connecting the first min proxies here makes a missing device or wrong PIN fail at
			// pool creation; the queue holds exactly max, so these puts never wait.
			p.getDevice();
			queue.put( p );
		}

		// 在队列中增加剩下的max-min个DeviceProxy对象
		for( ; i<max; i++)
		{
			DeviceProxy p = new DeviceProxy( deviceType, deviceSN, deviceFlag, pwd, liveTime, this );
			queue.put( p );
		}
	}

	private void getPoolNumber( int deviceType )
	{
		min = getPoolMinNumber( deviceType );
		
		if( min <= 0 )
		{
			min = 1;
		}

		max = getPoolMaxNumber( deviceType );
		
		if( max <= 0 )
		{
			max = 5;
		}
		// Example: min property 8 with no max property gives max 5, raised here to 8.
		if(max < min)
		{
			max = min;
		}
	}

	private int getPoolMinNumber( int deviceType )
	{
		try
		{
			String sMax = System.getProperty("net.belrerix.pki.devicepool.min."+deviceType );
			if( sMax == null )
			{
				return 1;
			}
			return Integer.valueOf(sMax).intValue();
		}
		catch( Throwable e )
		{
			return 1;
		}
	}

	private int getPoolMaxNumber( int deviceType )
	{
		try
		{
			String sMax = System.getProperty("net.belrerix.pki.devicepool.max."+deviceType );
			if( sMax == null )
			{
				return 5;
			}
			return Integer.valueOf(sMax).intValue();
		}
		catch( Throwable e )
		{
			return 5;
		}
	}

	private void getLiveTime( int deviceType )
	{
		try
		{
			String time = System.getProperty("net.belrerix.pki.devicepool.livetime."+deviceType );
			if( time == null )
			{
				liveTime = getDefaultLiveTime( deviceType );
			}
			else
			{
				// The property is in seconds, so "30" gives 30000 ms; a negative value disables
				// expiry and 0 reconnects on every take.
				liveTime = Long.valueOf(time) * 1000L;
			}
		}
		catch( Throwable e )
		{
			liveTime = getDefaultLiveTime( deviceType );
		}
	}
	
	// 返回值单位为毫秒，-1表示缓存不过期
	private long getDefaultLiveTime( int deviceType )
	{
		if( deviceType == 103 )
		{
			return 20 * 60 * 1000;
		}
		else if( deviceType == 102 )
		{
			return 200 * 60 * 1000;
		}
		else if( deviceType == 0 
			|| deviceType == 11 )
		{
			return -1;
		}
		else
		{
			return 20 * 60 * 1000;
		}
	}

	/**
	 * 从设备池中获取设备。<br>
	 * 如果池中的设备都在使用中，此方法会一直等待，直到有可用的设备才会继续执行。
	 *
	 * @return 设备类实例
	 * 
	 * @see #getDevice(long)
	 */
	public Device getDevice() throws PkiException
	{
		DeviceProxy d;
		
		try
		{
			d = queue.take();
		}
		catch( InterruptedException e )
		{
			throw new PkiException( e );
		}
		
		// On a connect failure the proxy's Device is released and the proxy requeued, so the pool
		// keeps its size and a later take retries.
		try
		{
			return d.getDevice();
		}
		catch( PkiException e )
		{
			// 禁止池中此项，然后把它放回池中，以便下次再试
			d.free();
			put( d );
			throw e;
		}
	}
	
	/**
	 * 从设备池中获取设备。<br>
	 * 如果池中的设备都在使用中，此方法会在timeout之前一直等待，如果超时则会返回null。
	 * 
	 * @param timeout 获取设备超时时间，单位：毫秒<br>
	 * 
	 * @return 设备类实例
	 * 
	 * @see #getDevice()
	 */
	public Device getDevice( long timeout ) throws PkiException, InterruptedException
	{
		// Returns null when no proxy becomes free within timeout milliseconds.
		DeviceProxy d = queue.poll( timeout, TimeUnit.MILLISECONDS );
		if( d == null )
		{
			return null;
		}
		
		try
		{
			return d.getDevice();
		}
		catch( PkiException e )
		{
			// 禁止池中此项，然后把它放回池中，以便下次再试
			d.free();
			put( d );
			throw e;
		}
	}
	
	void put( DeviceProxy p )
	{
		// A proxy already queued is skipped so it cannot appear twice; interrupts are swallowed
		// and the put retried, so the proxy is not lost.
		if( queue.contains(p) )
		{
			return;
		}

		while (true)
		{
			try
			{
				queue.put(p);
			}
			catch (InterruptedException ignore)
			{
				continue;
			}
			break;
		}
	}
}

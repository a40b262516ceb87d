/*
 * Routes calls made on a dynamic proxy to an online KeyService and, once one of its calls throws,
 * to an offline KeyService. Every call through the handler shares one CircuitBreaker. While the
 * breaker is open, calls go offline, except that at most one call per ten-second window goes
 * online as a probe, and a successful probe closes the breaker.
 */
package cn.com.brivotia.neteds.sdk.core.client.service;

import cn.com.brivotia.isfj.common.logging.Logger;
import cn.com.brivotia.isfj.common.logging.LoggerFactory;
import cn.com.brivotia.neteds.sdk.flogger.FLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

public class FailoverHandler<T> implements InvocationHandler{

    private static final Logger log = LoggerFactory.getLogger(FailoverHandler.class);

    private static final FLogger SDK_LOGGER = FLogger.getInstance();

    private final CircuitBreaker breaker = new CircuitBreaker();

    private final KeyService offlineService = KeyServiceImpl.getInstance();

    private final KeyService onlineService = KeyServiceClient.getInstance();


    /**
     * Only the class loader and interface list of t are used; calls on the proxy go to
     * onlineService or offlineService and never to t, so those services must implement every
     * interface t implements.
     */
    public T createProxy(T  t){
        return (T) Proxy.newProxyInstance(t.getClass().getClassLoader(),t.getClass().getInterfaces(),this);
    }


    // Calls the online service first; on failure switches to the offline service and
    // periodically probes whether the online service is available again.
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object o;
        if(!breaker.isOpen()){
            try {
                o = method.invoke(onlineService, args);
            }catch (InvocationTargetException e){
                breaker.open();
                o = invokeOffline(method, args);
            }
        }else {
            if (breaker.shouldProbe()){
                try {
                    o = method.invoke(onlineService, args);
                    breaker.close();
                }catch (Exception e){
                    breaker.recordFailure();
                    o = invokeOffline(method, args);
                }
            }else {
                o = invokeOffline(method, args);
            }
        }
        return o;
    }

    // The offline service has the last word: what it throws reaches the caller as itself, not
    // wrapped in the reflection exception.
    private Object invokeOffline(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(offlineService, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private class CircuitBreaker{

        private int timeoutMillis = 10000;

        private AtomicBoolean opened = new AtomicBoolean(false);

        private long lastTimestamp = 0;

        private boolean isOpen(){
            return opened.get();
        }

        public boolean shouldProbe(){
            // Checked again under the lock, so among threads arriving together after the window
            // passes only the first gets true. It also moves lastTimestamp, which starts the next
            // window. For example, with the breaker opened at 0 ms, a call at 5000 ms goes offline
            // and a call at 10001 ms probes.
            if (System.currentTimeMillis()-timeoutMillis >lastTimestamp){
                synchronized (this){
                    if (System.currentTimeMillis()-timeoutMillis >lastTimestamp){
                        log.info("测试在线方法是否可用。");
                        SDK_LOGGER.info("测试在线方法是否可用。");
                        lastTimestamp = System.currentTimeMillis();
                    }else {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        public void open(){
            // Logs only on the closed-to-open change but always restarts the window, so the first
            // probe comes ten seconds after the failure.
            if(opened.compareAndSet(false, true)){
                log.info("在线方法出错，开启旁路开关，由在线方法切换为离线方法。");
                SDK_LOGGER.info("在线方法出错，开启旁路开关，由在线方法切换为离线方法。");
            }
            lastTimestamp = System.currentTimeMillis();
        }

        public void close(){
            log.info("在线方法可用，关闭旁路开关，由离线方法切换为在线方法。");
            SDK_LOGGER.info("在线方法可用，关闭旁路开关，由离线方法切换为在线方法。");
            opened.set(false);
        }

        public void recordFailure(){
            log.info("在线方法不可用，继续使用离线方法。");
            SDK_LOGGER.info("在线方法不可用，继续使用离线方法。");
            lastTimestamp = System.currentTimeMillis();
        }
    }
}

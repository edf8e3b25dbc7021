/*
 * Loads a unit packaged as a zip. init extracts the archive named by the source into a fresh
 * timestamped directory beside it. Then, on a single-thread launcher executor, it builds a class
 * loader over the extracted jars, a top Spring context from zipUnitRoot.xml seeded through
 * ProxyBuilder beans, and a launcher context from zipUnitLauncher.xml that boots and monitors the
 * inner units. The launcher thread keeps that class loader as its context loader, so destroy
 * closes the contexts and the loader on that thread before shutting the executor down. init
 * returns the launcher context, which destroy expects back.
 */
package stc.skymobi.ebus.unit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.ProxyBuilder;

public class ZipEventUnitImpl implements EventUnit {
	private static final Logger logger = LoggerFactory.getLogger(ZipEventUnitImpl.class);
	private UnitSource source;
    /**
     * Optional parent for the top context; when null the top context stands alone.
     */
    private ApplicationContext root;
    /**
     * Created in init and kept until destroy; its one thread carries the unit class loader between
     * those calls.
     */
    private ExecutorService exec;
	public ZipEventUnitImpl(UnitSource source, ApplicationContext root) {
		this.source = source;
		this.root = root;
	}
	
	/**
	 * Extracts each entry of the zip file at the source name into unzipBasePath, which must end
	 * with a separator because entry names are appended to it directly. Entries resolving outside
	 * the base directory are skipped with a warning, directory entries are created, and file
	 * entries are copied in 4096-byte chunks.
	 */
	private void unzipUnit(String unzipBasePath) throws IOException {
		int BUFFER_SIZE = 4096;
	    ZipFile zipFile = null;
	    try {
	    	new File(unzipBasePath).mkdirs();
	    	// entries must stay inside the unzip directory
	    	String baseCanonicalPath = new File(unzipBasePath).getCanonicalPath() + File.separator;
	        zipFile = new ZipFile(source.getName());
	        for (Enumeration<? extends ZipEntry> emu = zipFile.entries(); emu
	                .hasMoreElements();) {
	            ZipEntry entry = emu.nextElement();
	            if (!(new File(unzipBasePath + entry.getName()).getCanonicalPath() + File.separator)
	                    .startsWith(baseCanonicalPath)) {
	                logger.warn("skip zip entry {} outside of {}", entry.getName(), unzipBasePath);
	                continue;
	            }
	            if (entry.isDirectory()) {
	                new File(unzipBasePath + entry.getName()).mkdirs();
	                continue;
	            }
	            BufferedInputStream bis = new BufferedInputStream(zipFile
	                    .getInputStream(entry));
	            File file = new File(unzipBasePath + entry.getName());
	            File parent = file.getParentFile();
	            // Zips may list a file without its directory entries, so missing parent
	            // directories are made here.
	            if (parent != null && (!parent.exists())) {
	                parent.mkdirs();
	            }
	            FileOutputStream fos = new FileOutputStream(file);
	            BufferedOutputStream bos = new BufferedOutputStream(fos,
	                    BUFFER_SIZE);
	            try {
	                int count;
	                byte data[] = new byte[BUFFER_SIZE];
	                while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
	                    bos.write(data, 0, count);
	                }
	                bos.flush();
	            } finally {
	                bos.close();
	                bis.close();
	            }
	        }
	    } finally {
	    	// The zip is closed even when extraction fails; a close failure is only logged, so any
	    	// extraction exception still propagates.
	    	if (null != zipFile) {
	    		try {
					zipFile.close();
				} catch (IOException e) {
					logger.error("failed to close zip file {}, reason {}", 
							source.getName(), e);
				}
	    	}
	    }
	}
	
	/**
	 * Creates the top context from zipUnitRoot.xml, as a child of root when given, and fills its
	 * ProxyBuilder beans for this unit: the bus, the extracted bin/units.properties as a resource,
	 * a units-changed event name, the booter name, the base path and an MBean name prefix. The
	 * launcher context is later built with it as parent.
	 */
	private AbstractApplicationContext initTopContext(String basePath, EventBus eventBus) throws Exception {
		AbstractApplicationContext top = null;
		if (null != root) {
			top = new ClassPathXmlApplicationContext(new String[] { "stc/skymobi/ebus/unit/zipUnitRoot.xml" }, root);
		} else {
			top = new ClassPathXmlApplicationContext("stc/skymobi/ebus/unit/zipUnitRoot.xml");
		}
		
		// init the ProxyBean
		@SuppressWarnings("unchecked")
		ProxyBuilder<EventBus> eventBusProxyBuilder = (ProxyBuilder<EventBus>) top.getBean("eventBusProxyBuilder");
		eventBusProxyBuilder.setImpl(eventBus);

		String configFilename = basePath + "bin/units.properties";
		@SuppressWarnings("unchecked")
		ProxyBuilder<Resource> resourceProxyBuilder = (ProxyBuilder<Resource>) top.getBean("resourceProxyBuilder");
		// The file is opened here, so a missing bin/units.properties throws FileNotFoundException
		// and fails init.
		resourceProxyBuilder.setImpl(new InputStreamResourceHack(new FileInputStream(new File(configFilename))));
		
		@SuppressWarnings("unchecked")
		ProxyBuilder<CharSequence> eventUnitsChangedBuilder = (ProxyBuilder<CharSequence>) top.getBean("eventUnitsChangedBuilder");
		// For source /units/app.zip this gives "event./units/app.zip.unitsChanged." plus a random
		// UUID, so each load of the same zip gets its own event name.
		eventUnitsChangedBuilder.setImpl("event."+ source.getName() +".unitsChanged." + UUID.randomUUID().toString());

		@SuppressWarnings("unchecked")
		ProxyBuilder<CharSequence> booterNameBuilder = (ProxyBuilder<CharSequence>) top.getBean("booterNameBuilder");
		booterNameBuilder.setImpl(source.getName());
		
		@SuppressWarnings("unchecked")
		ProxyBuilder<CharSequence> basePathBuilder = (ProxyBuilder<CharSequence>) top.getBean("basePathBuilder");
		basePathBuilder.setImpl(basePath);

		@SuppressWarnings("unchecked")
		ProxyBuilder<CharSequence> appMBeanPrefixBuilder = (ProxyBuilder<CharSequence>) top.getBean("appMBeanPrefixBuilder");
		// getBaseName drops directory and extension: /units/app.zip gives "app:app=app,".
		appMBeanPrefixBuilder.setImpl("app:app="+ FilenameUtils.getBaseName(source.getName()) + ",");
		
		return top;
	}
	
	/**
	 * Builds the launcher context from zipUnitLauncher.xml under the top context, gives it to the
	 * booter bean as its root context, and starts the file-system unit source manager. A start
	 * failure is only logged, and the context is still returned.
	 */
	private AbstractApplicationContext initZipUnitContext(AbstractApplicationContext parent) throws Exception {
		AbstractApplicationContext ctx = new ClassPathXmlApplicationContext(
						new String[] { "stc/skymobi/ebus/unit/zipUnitLauncher.xml" }, 
						parent);
		
		// launcher unit inside
		UnitGroupBooter booter = (UnitGroupBooter) ctx.getBean("booter");
		booter.setRootAppCtx(ctx);
		
		// start monitor the zip unit content
		FsUnitSourceGroupManager mgr = (FsUnitSourceGroupManager) ctx.getBean("fsUnitSourcesManager");
		try {
			mgr.start();
		} catch (Exception e) {
			logger.error("failed to start FsUnitSourceGroupManager, reason {}", e);
		}
		return ctx;
	}
	
	/**
	 * Returns file URLs for names ending in ".jar" directly under basePath. An entry with such a
	 * name that is a directory is searched recursively, but other subdirectories are not. A
	 * missing or non-directory path yields an empty list.
	 */
	private List<URL> collectJarFilename(String basePath) throws IOException {
		List<URL> ret = new ArrayList<URL>();
		File dir = new File(basePath);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			
			for (File file : files) {
				if (file.isDirectory()) {
					ret.addAll(collectJarFilename(file.getCanonicalPath()));
				} else {
					ret.add(file.toURI().toURL());
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * The loader covers the lib/ jars followed by the bin/ jars and delegates to the given parent.
	 * If scanning lib/ throws, this returns null; if only the bin/ scan throws, the loader covers
	 * the lib/ jars alone.
	 */
	private ClassLoader createZipUnitClassLoader(String basePath, ClassLoader parent) {
		List<URL> allJars = null;
		try {
			allJars = collectJarFilename(basePath + "/lib/");
			allJars.addAll(collectJarFilename(basePath + "/bin/"));
		} catch (IOException e) {
			logger.error("failed to collectJarFilename, reason {}", e);
		}
		
		if (null != allJars) {
			return new URLClassLoader(allJars.toArray(new URL[0]), parent);
		}
		
		return null;
	}
	
	@Override
	public Object init(final EventBus eventBus) {
		Object ret = null;
		// For source /units/app.zip at time 12345 this gives /units/app-12345/, so every init
		// extracts into a new directory.
		final String basePath = FilenameUtils.getFullPath(source.getName()) 
				+ FilenameUtils.getBaseName(source.getName()) + "-" + Long.toString(System.currentTimeMillis()) +"/";
		try {
			unzipUnit(basePath);
			// One thread only, so the launcher task here and the close task in destroy run on the
			// same thread, which holds the unit class loader.
			exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, source.getName() +" Launcher");
				}
			});
			Future<AbstractApplicationContext> future = exec.submit(new Callable<AbstractApplicationContext>() {
				@Override
				public AbstractApplicationContext call() throws Exception {
					// rebuild classloader
					ClassLoader cl = createZipUnitClassLoader(basePath, Thread.currentThread().getContextClassLoader());
					if (logger.isDebugEnabled()) {
						logger.debug("try to set classloader: {}", cl);
					}
					// Set before any context is built, so Spring resolves unit classes through the
					// extracted jars.
					Thread.currentThread().setContextClassLoader(cl);

					// 1st, create top spring context
					AbstractApplicationContext top = initTopContext(basePath, eventBus);
					
					// 2nd, create unit launcher context
					AbstractApplicationContext ctx;
					try {
						ctx = initZipUnitContext(top);
					} catch (Exception e) {
						// A failed launcher context closes the top context before rethrowing, so
						// its beans do not outlive the failed load.
						top.close();
						throw e;
					}

					if (logger.isDebugEnabled()) {
						logger.debug("classloader setted: {}", Thread.currentThread().getContextClassLoader());
					}
					
					return ctx;
				}
			});
			
			// Blocks until the launcher task ends; an exception thrown inside it arrives wrapped
			// in ExecutionException and reaches the generic catch.
			ret = future.get();
			
		} catch (IOException e) {
			// Only unzipUnit throws IOException here, before the executor exists, so there is
			// nothing to shut down.
			logger.error("failed to load zip unit {}, reason {}", source.getName(), e);
			return null;
		} catch (Exception e) {
			logger.error("failed to load zip unit {}, reason {}", source.getName(), e);
			// The launcher thread is not kept for a unit that failed to load.
			destroy(null);
			return null;
		}
		
		return ret;
	}
	
    /**
     * Same wrapper as in the Spring unit, reporting a fixed filename instead of null.
     */
    private static class InputStreamResourceHack extends InputStreamResource {

        public InputStreamResourceHack(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public String getFilename() {
            return "InputStreamResourceHasNoFilename";
        }

    }

	@Override
	public void destroy(final Object ctx) {
		// The close task needs both a context and a live executor; if either is null, only the
		// shutdown below runs.
		if (null != ctx && null != exec) {
			Future<?> future = exec.submit(new Runnable() {
				@Override
				public void run() {
					((AbstractApplicationContext) ctx).close();
					// Its top context and the unit class loader go with it.
					((AbstractApplicationContext) ((AbstractApplicationContext) ctx).getParent()).close();
					try {
						((URLClassLoader) Thread.currentThread().getContextClassLoader()).close();
					} catch (IOException e) {
						logger.error("failed to close class loader of {}, reason {}", source.getName(), e);
					}
				}
			});
			
			try {
				// Waits so the contexts and loader are closed before shutdownNow interrupts the
				// thread; failures are only logged.
				future.get();
			} catch (InterruptedException e) {
				logger.error("failed to destroy jar unit {}, reason {}", 
						source.getName(), e);
			} catch (ExecutionException e) {
				logger.error("failed to destroy jar unit {}, reason {}", 
						source.getName(), e);
			}
		}
		
		if (null != exec) {
			// Nulling the executor makes later destroy calls do nothing.
			exec.shutdownNow();
			exec = null;
		}
	}

	@Override
	public String getDescription() {
		return source.getName();
	}

}

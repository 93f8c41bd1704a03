package org.hw.sml.manager.support;

import org.hw.sml.support.ioc.annotation.Bean;

@Bean
public class SmlSupportAssister {
}

// Stand-in for JsonQuery, which no registry serves: the members the generated JavaScript calls.
